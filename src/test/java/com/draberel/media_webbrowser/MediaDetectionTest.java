/*
 * Robolectric tests of media detection in the browser. They call a WebView's client callbacks by
 * hand and call the "Android" JavaScript bridge through reflection, playing the part of the page
 * and its script, then check the spinner, the download button and the dialogs. The Detection
 * helper wraps a MediaWebView whose delegate records a playlist, or nothing or an error, and its
 * await blocks until one arrives. Site pages and playlist files come from content registered with
 * TestWeb.put under a host and path. The last tests call the frame detector and the static parsing
 * methods directly, with no page at all.
 */
package com.draberel.media_webbrowser;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.draberel.TestWeb;
import com.draberel.avd_base.MainActivity;
import com.draberel.avd_base.R;
import com.draberel.avd_base.StartApp;
import com.draberel.media_webbrowser.frames.MediaFrameListDetector;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.draberel.avd_base.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each page gets the detector script, whose findings (handed to the "Android" object here,
 * as the script would) set the download button; the paths that end in a playlist; the parsing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaDetectionTest
{
    /** What the script calls: Android.jsDidLoad(url, title) or Android.didDetectInfo(cmd, info). */
    private static void script(WebView webView, String method, String first, String second) throws Exception
    {
        // The bridge's class is not named here, so its method is looked up by name with two String
        // parameters; a wrong name throws NoSuchMethodException and fails the test.
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        Method call = bridge.getClass().getMethod(method, String.class, String.class);
        // getMethod finds public methods only, but invoking one still throws
        // IllegalAccessException when its declaring class is not public; setAccessible lifts that.
        call.setAccessible(true);
        call.invoke(bridge, first, second);
        // Not idle(): the jumping download button restarts its animation forever.
        for (int i = 0; i < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); i++)
        {
            // Each pass runs one queued main-looper task, so work the bridge posted runs here; the
            // cap of 100 ends the loop even when the queue never empties.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private static String lastLoaded(WebView webView)
    {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void pageGetsScriptAndItsFindingsSetTheDownloadButton() throws Exception
    {
        MainActivity activity = StartApp.start(null).get();
        WebView webView = (WebView) activity.findViewById(R.id.webbrowser);
        // The client's callbacks are called by hand below, so nothing is fetched for the page;
        // only the app's answers to them are checked.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ImageButton button = (ImageButton) activity.findViewById(R.id.imagebutton_download);
        View spinner = activity.findViewById(R.id.indicator_js_loading);
        String page = TestWeb.url("/films/index.html");

        // idle() is fine at this point because no button animation is running yet.
        client.onPageStarted(webView, page, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, button.getVisibility());

        client.onPageFinished(webView, page);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the prefix is checked: the injected script opens with a typeof guard on
        // com_draberel_detector.
        assertTrue(lastLoaded(webView).startsWith("javascript: if (typeof com_draberel_detector == 'undefined')"));
        // Reporting the script as loaded makes the app ask it to find media; the title given here,
        // "Holiday", is the one the dialog shows after the click.
        script(webView, "jsDidLoad", page, "Holiday");
        assertEquals("javascript: com_draberel_detector.findMedia();", lastLoaded(webView));
        script(webView, "didDetectInfo", "media",
                "{\"items\": [{\"type\": \"media\", \"sources\": [{\"url\": \"clip.mp4\"}]}]}");
        // One media item with a relative source hides the spinner, starts the button animation and
        // leaves no color filter.
        assertEquals(View.GONE, spinner.getVisibility());
        assertNotNull(button.getAnimation());
        assertNull(button.getColorFilter());
        button.performClick();
        assertEquals("Holiday", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Second round, without jsDidLoad: "nothing" with an empty frame list leaves the button
        // visible but still, with a color filter set.
        client.onPageStarted(webView, page, null);
        client.onPageFinished(webView, page);
        script(webView, "didDetectInfo", "nothing", "{\"frames\": []}");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(button.getAnimation());
        assertNotNull(button.getColorFilter());

        // A long touch on a player that the script names as a module: its playlist is offered at once.
        script(webView, "didDetectInfo", "module", "{\"longTouch\": true, \"module\": \"mediaJSON\", \"data\": " + org.json.JSONObject.quote(
                "{\"playlist\": [{\"comment\": \"One\", \"file\": \"https://cdn.example/1.mp4\"}, {\"comment\": \"Two\", \"file\": \"https://cdn.example/2.mp4\"}]}") + "}");
        // The module data travels as a JSON string (quote escapes it), and the dialog offers the
        // playlist entries by their comment, in order.
        assertEquals("[One, Two]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    /** A web view of its own whose playlist or "nothing" is recorded. */
    private static class Detection implements MediaWebView.Delegate
    {
        final MediaWebView webView = new MediaWebView(RuntimeEnvironment.getApplication());
        MediaDetectorPlaylist playlist;
        /**
         * Set by both the nothing and the error callbacks, so await stops waiting on either.
         */
        boolean nothing;

        Detection()
        {
            webView.setDelegate(this);
        }

        /**
         * Once a playlist or nothing is recorded, fails with "nothing found" unless a playlist
         * came, and returns its items.
         */
        List<MediaDetectorItem> await() throws InterruptedException
        {
            waitFor(() -> playlist != null || nothing);
            assertNotNull("nothing found", playlist);
            return playlist.getItems();
        }

        /**
         * Every should-callback answers true, so loading, playlist parsing and frame loading all
         * go ahead.
         */
        public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView view, String url) { return true; }
        public void mediaWebBrowserDidStartLoadPage(MediaWebView view) { }
        public void mediaWebBrowserDidFinishLoadPage(MediaWebView view) { }
        public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView view) { return true; }
        public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView view, boolean longTouch) { return true; }
        public void mediaWebBrowserDidDetectMedia(MediaWebView view, MediaDetectorPlaylist found, boolean longTouch) { playlist = found; }
        public void mediaWebBrowserDidDetectNothing(MediaWebView view, boolean longTouch) { nothing = true; }
        public void mediaWebBrowserDidError(MediaWebView view, String description) { nothing = true; }
        public void mediaWebBrowserDidLongTouch(MediaWebView view) { }
    }

    /**
     * Only onPageFinished is called, with no load or script; for the site URLs below, the items
     * come from content registered with TestWeb.put.
     */
    private static List<MediaDetectorItem> finishedPage(String url) throws InterruptedException
    {
        Detection detection = new Detection();
        shadowOf(detection.webView).getWebViewClient().onPageFinished(detection.webView, url);
        return detection.await();
    }

    /**
     * Gives the name, then " quality=url" for each quality: name "Summer" with one quality named
     * "" gives "Summer =" followed by the URL.
     */
    private static String urls(MediaDetectorItem item)
    {
        StringBuilder urls = new StringBuilder(item.getName());
        for (int i = 0; i < item.getQualityItems().size(); i++)
        {
            urls.append(" ").append(item.getQualityItems().get(i).getName()).append("=").append(item.getQualityItems().get(i).getUrl());
        }
        return urls.toString();
    }

    @Test
    public void directMediaFramesSiteModulesAndJsonPlaylistsEndInPlaylists() throws Exception
    {
        Detection direct = new Detection();
        // A URL ending in ".MP4", upper case included, is taken as media itself: one item named by
        // the file without its extension, whose only quality has an empty name and the page's URL.
        direct.webView.loadUrl(TestWeb.url("/films/Summer.MP4"));
        assertEquals("Summer =" + TestWeb.url("/films/Summer.MP4"), urls(direct.await().get(0)));

        Detection frames = new Detection();
        WebViewClient client = shadowOf(frames.webView).getWebViewClient();
        client.onPageStarted(frames.webView, TestWeb.url("/films/page.html"), null);
        client.onPageFinished(frames.webView, TestWeb.url("/films/page.html"));
        script(frames.webView, "jsDidLoad", TestWeb.url("/films/page.html"), "");
        // about:blank and a relative trailer.mp4 are offered as frames; the playlist that comes
        // back holds trailer.mp4 resolved against the page's folder.
        script(frames.webView, "didDetectInfo", "nothing", "{\"frames\": [\"about:blank\", \"trailer.mp4\"]}");
        assertEquals("trailer =" + TestWeb.url("/films/trailer.mp4"), urls(frames.await().get(0)));

        // The keys url240 and url720, with escaped slashes, become qualities "240" and "720" in
        // that order, and the plus in md_title "Sea+trip" becomes a space.
        TestWeb.put("vk.com", "/video-1_2", "<script>var vars = {\"url240\":\"https:\\/\\/cdn.example\\/vk240.mp4\","
                + "\"url720\":\"https:\\/\\/cdn.example\\/vk720.mp4\",\"md_title\":\"Sea+trip\"};</script>");
        assertEquals("Sea trip 240=https://cdn.example/vk240.mp4 720=https://cdn.example/vk720.mp4",
                urls(finishedPage("https://vk.com/video-1_2").get(0)));

        // The config is registered for the id that the channel URL carries; the restore URL is the
        // short vimeo.com/<id> form.
        TestWeb.put("player.vimeo.com", "/video/76979871/config", "{\"video\": {\"title\": \"Mountains\"}, \"request\": {\"files\":"
                + " {\"progressive\": [{\"quality\": \"1080p\", \"url\": \"https://cdn.example/v1080.mp4\"}]}}}");
        MediaDetectorItem vimeo = finishedPage("https://vimeo.com/channels/staffpicks/76979871").get(0);
        assertEquals("Mountains 1080p=https://cdn.example/v1080.mp4", urls(vimeo));
        assertEquals("https://vimeo.com/76979871", vimeo.getRestoreURL());

        // Nested playlists are flattened in order: the child becomes "Season 1 - Episode 1", with
        // the comments joined by " - " and the text from "<br>" on cut off.
        String playlist = "{\"playlist\": [{\"comment\": \"Season 1\", \"playlist\": [{\"comment\": \"Episode 1<br>HD\","
                + " \"file\": \"https://cdn.example/e1.mp4\"}]}, {\"comment\": \"Bonus\", \"file\": \"https://cdn.example/b.mp4\"}]}";
        TestWeb.put("local", "/series/pl.txt", playlist);
        // JsonPlaylist gets the playlist's URL to fetch, mediaJSON the playlist itself; both must
        // give the same two items, and the module name is the assertion message.
        for (String module : new String[] {"JsonPlaylist", "mediaJSON"})
        {
            Detection json = new Detection();
            String data = module.equals("mediaJSON") ? playlist : TestWeb.url("/series/pl.txt");
            script(json.webView, "didDetectInfo", "module",
                    "{\"module\": \"" + module + "\", \"data\": " + org.json.JSONObject.quote(data) + "}");
            List<MediaDetectorItem> items = json.await();
            assertEquals(module, "Season 1 - Episode 1 =https://cdn.example/e1.mp4", urls(items.get(0)));
            assertEquals(module, "Bonus =https://cdn.example/b.mp4", urls(items.get(1)));
        }
    }

    private static ArrayList<String> frames(String... names)
    {
        ArrayList<String> urls = new ArrayList<>();
        for (String name : names)
        {
            urls.add("https://site.example/" + name);
        }
        return urls;
    }

    /** Frames answer once for the latest set: the first playlist, or nothing once each frame of it has none. */
    @Test
    public void framesAnswerOnceForTheLatestSet()
    {
        List<String> answers = new ArrayList<>();
        Map<String, MediaWebView> views = new HashMap<>();
        MediaFrameListDetector detector = new MediaFrameListDetector(RuntimeEnvironment.getApplication(), 1);
        MediaFrameListDetector.Delegate delegate = new MediaFrameListDetector.Delegate()
        {
            public void onReceivePlaylist(MediaDetectorPlaylist playlist) { answers.add(playlist.getItems().get(0).getQualityItems().get(0).getUrl()); }
            public void onReceiveNothing() { answers.add("nothing"); }
            // Records each frame's view by URL, so its client can be driven below, and refuses
            // every URL containing "ad".
            public boolean shouldStartLoadPage(MediaWebView view, String url) { views.put(url, view); return !url.contains("ad"); }
        };
        // An empty set answers nothing once the looper runs.
        detector.start(frames(), delegate);
        shadowOf(Looper.getMainLooper()).idle();
        // Two media frames give a single answer, one.mp4's playlist; two.mp4 adds none.
        detector.start(frames("one.mp4", "two.mp4"), delegate);
        shadowOf(Looper.getMainLooper()).idle();
        detector.start(frames("three.mp4"), delegate);
        // three.mp4's set is replaced before the looper runs and never answers.
        detector.start(frames("a.html", "b.html"), delegate);
        shadowOf(Looper.getMainLooper()).idle();
        MediaWebView a = views.get("https://site.example/a.html");
        shadowOf(a).getWebViewClient().shouldOverrideUrlLoading(a, "https://site.example/ad1");
        shadowOf(a).getWebViewClient().shouldOverrideUrlLoading(a, "https://site.example/ad2");
        // The refused ad loads from frame a add no answer by themselves.
        assertEquals(Arrays.asList("nothing", "https://site.example/one.mp4"), answers);

        MediaWebView b = views.get("https://site.example/b.html");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; only once b fails as well does the set answer
        // nothing.
        shadowOf(b).getWebViewClient().onReceivedError(b, -2, "", "https://site.example/b.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("nothing", "https://site.example/one.mp4", "nothing"), answers);
    }

    @Test
    public void scriptFindingsAreResolvedAgainstThePageAndUnusableOnesDropped()
    {
        String page = "https://site.example/films/page.html";
        MediaWebViewJsInfo info = MediaWebViewJsInfo.parse("{\"items\": ["
                + "{\"type\": \"media\", \"name\": \"Clip\", \"sources\": [{\"url\": \"hd/clip.mp4\", \"name\": \"720p\"},"
                + " {\"url\": \"/sd/clip.mp4\"}, {\"url\": \"blob:https://site.example/1\"}]},"
                + "{\"type\": \"media\", \"sources\": [{\"url\": \"data:video/mp4;base64,AAAA\"}]},"
                + "{\"type\": \"link\", \"sources\": [{\"url\": \"https://site.example/films/hd/clip.mp4\"}]},"
                + "{\"type\": \"image\", \"name\": \" \", \"sources\": [{\"url\": \"//img.example/a.png\"}]}],"
                + "\"frames\": [\"page.html\", \"player.html\", \"./player.html\", \"javascript:void(0)\"]}");
        // Of the four items two remain: the media item whose only source is a data: URL is
        // dropped, and the link item adds nothing.
        ArrayList<MediaDetectorItem> items = MediaWebViewParsing.parseMedia(info, page);
        assertEquals(2, items.size());
        // "hd/clip.mp4" resolves against the page's folder and "/sd/clip.mp4" against the host;
        // the unnamed source takes its file name, and the blob: source is dropped.
        assertEquals("Clip 720p=https://site.example/films/hd/clip.mp4 clip.mp4=https://site.example/sd/clip.mp4",
                urls(items.get(0)));
        assertEquals(MediaDetectorItem.ContentType.IMAGE, items.get(1).getContentType());
        // A name of only a space becomes null.
        assertNull(items.get(1).getName());
        assertEquals(Arrays.asList("https://site.example/films/player.html"), MediaWebViewParsing.parseFrames(info, page));

        // Text that is not JSON parses to null; a module finding without a "module" key and an
        // ajax change to a relative URL also give null.
        assertNull(MediaWebViewJsInfo.parse("not json"));
        assertNull(MediaWebViewParsing.parseModule(MediaWebViewJsInfo.parse("{\"data\": \"x\"}")));
        assertNull(MediaWebViewParsing.parseAjaxUrlChanged(MediaWebViewJsInfo.parse("{\"url\": \"/relative\"}")));
    }

    @Test
    public void unnamedItemsAreNamedFromPageTitleOrFileName()
    {
        ArrayList<MediaDetectorItem> one = new ArrayList<>(Arrays.asList(
                new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "https://cdn.example/clip.mp4")));
        // The page URL and the title both point at clip.mp4; the item is named "clip", with the
        // extension dropped.
        MediaWebViewParsing.fixMediaItemsName(one, "https://cdn.example/clip.mp4", "clip.mp4");
        assertEquals("clip", one.get(0).getName());

        ArrayList<MediaDetectorItem> two = new ArrayList<>(Arrays.asList(
                new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "https://cdn.example/a.mp4", "Kept"),
                new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "https://cdn.example/b.mp3"),
                new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "https://cdn.example/")));
        MediaWebViewParsing.fixMediaItemsName(two, "https://www.site.example/page", "");
        assertEquals("Kept b site.example", two.get(0).getName() + " " + two.get(1).getName() + " " + two.get(2).getName());
    }
}
