/*
 * Tests the media download flow from MainActivity by feeding the activity's detector delegate a
 * playlist directly, as the browser would, and then clicking through the AlertDialogs that
 * Robolectric records. The helpers build on each other: pickClip feeds a song and a two-quality
 * clip and chooses the clip, and download goes on from the clip's action list through the download
 * dialog to a queued task. The history tests add items to DownloadManagerInstance, open the
 * history page from the drawer and use its click handlers. Pages and media are served through
 * TestWeb.put, so site modules, links and reports resolve over loopback. Results are read from the
 * download manager, the started activities, toasts and TestWeb's request log.
 */
package com.draberel.avd_base.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draberel.TestWeb;
import com.draberel.avd_base.MainActivity;
import com.draberel.avd_base.R;
import com.draberel.avd_base.StartApp;
import com.draberel.avd_base.common.Settings;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;
import com.draberel.media_webbrowser.MediaWebView;
import com.draberel.media_webbrowser.modules.MediaWebViewModule;
import com.draberel.media_webbrowser.modules.MediaWebViewModuleOK_RU;
import com.draberel.media_webbrowser.modules.MediaWebViewModuleVK_COM;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static com.draberel.avd_base.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The download button's dialog, the browser's delegate and the link update, used from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaDetectorDialogTest {
    /**
     * This address is set as the playlist's restore URL; tests expect it copied into the task's
     * and the history item's restore URL.
     */
    private static final String PAGE = "https://site.example/page";

    /**
     * Set by start(), or directly in the banned-host test that needs its own launch intent.
     */
    private MainActivity activity;

    /**
     * Acts on the most recently created AlertDialog, so it must be called while the intended
     * dialog is the latest one. The idle() runs the click's effects, such as opening the next
     * dialog. The clicked dialog is returned so the caller can inspect its items.
     */
    private static AlertDialog clickItem(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void start() {
        activity = StartApp.start(null).get();
    }

    private MediaWebView browser() {
        return (MediaWebView) activity.findViewById(R.id.webbrowser);
    }

    /** The page's detector finds a song and a clip in two qualities; the button picks the clip. */
    private void pickClip(String extension) {
        // The qualities are ordered 360p then 720p, so index 1 later means 720p.
        ArrayList<MediaDetectorQualityItem> qualities = new ArrayList<>(Arrays.asList(
                new MediaDetectorQualityItem("https://cdn.example/clip-360." + extension, "360p"),
                new MediaDetectorQualityItem("https://cdn.example/clip-720." + extension, "720p")));
        MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(new ArrayList<>(Arrays.asList(
                new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "https://cdn.example/song.mp3", "Song"),
                new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, qualities, "Clip"))));
        playlist.setRestoreURL(PAGE);
        // Frames pause while the download button jumps: its endless animation would keep the looper busy.
        ShadowChoreographer.setPaused(true);
        // The false flag marks a find that is not from a long touch, so it waits for the download
        // button instead of showing at once.
        activity.getMediaDetectorDialog().mediaWebBrowserDidDetectMedia(browser(), playlist, false);

        // The button lists the playlist's titles in playlist order.
        activity.findViewById(R.id.imagebutton_download).performClick();
        assertEquals(Arrays.asList("Song", "Clip"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Index 1 is "Clip", which opens the clip's own list of actions.
        clickItem(1);
    }

    /** Download, quality 720p, into the chosen folder where "Clip" is taken: the task gets the free name. */
    private DownloadTask download(String extension, boolean takenAsFolder) throws Exception {
        pickClip(extension);
        // Entry 0 of the clip's actions opens the download dialog. In the play test, entry 1 leads
        // to the quality list instead.
        clickItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The name field starts with the item's title.
        assertEquals("Clip", ((EditText) dialog.findViewById(R.id.editTextMediaName)).getText().toString());
        Spinner qualities = (Spinner) dialog.findViewById(R.id.spinnerDownloadQuality);
        assertEquals(Arrays.asList("360p", "720p"), Arrays.asList(qualities.getItemAtPosition(0), qualities.getItemAtPosition(1)));
        assertTrue(StartApp.texts(dialog.getWindow().getDecorView()).contains("Internal storage"));

        // The choice is stored in Settings at once, and the path label shows the resulting
        // download folder.
        dialog.findViewById(R.id.radio_internal_storage).performClick();
        assertTrue(Settings.getInstance().isSavePlaceInternalStorage());
        String folder = Settings.getInstance().getDownloadFolder();
        assertEquals(folder, ((TextView) dialog.findViewById(R.id.textViewDownloadPath)).getText().toString());
        // The folder may not exist yet in a fresh environment; it must exist so the blocking entry
        // can be made.
        new File(folder).mkdirs();
        // Streams are blocked by a folder named "Clip" and files by "Clip.<ext>". Either way the
        // free-name rule must move on to "Clip (1)".
        File taken = new File(folder, takenAsFolder ? "Clip" : "Clip." + extension);
        assertTrue(takenAsFolder ? taken.mkdir() : taken.createNewFile());

        // Index 1 selects 720p.
        qualities.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Frames resume only after the last dialog is confirmed, so the idle below also runs frame
        // callbacks.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, DownloadManagerInstance.getInstance().getTaskCount());
        DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(0);
        // The 720p address confirms that the spinner's selection is what gets downloaded.
        assertEquals("https://cdn.example/clip-720." + extension, task.getHistoryItem().getMediaUrl());
        assertEquals("Clip", task.getHistoryItem().getMediaName());
        assertEquals(PAGE, task.getHistoryItem().getRestoreUrl());
        // Confirming a download switches the app to its Downloads page.
        assertEquals("Downloads", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        return task;
    }

    @Test
    public void downloadAddsTaskWithFreeFileName() throws Exception {
        start();
        // Showing a DownloadDialog locks the activity to portrait, and closing it with Back
        // restores UNSPECIFIED.
        new DownloadDialog(activity, null, new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, "https://cdn.example/a.mp4")).show();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // The 720p clip is served so the queued task's request gets an answer.
        TestWeb.put("cdn.example", "/clip-720.mp4", "video");
        DownloadTask task = download("mp4", false);
        // "Clip.mp4" is taken, so the file becomes "Clip (1).mp4", while the history item keeps
        // the plain name "Clip".
        assertEquals(new File(Settings.getInstance().getDownloadFolder(), "Clip (1).mp4").getAbsolutePath(), task.getFilePath());
    }

    @Test
    public void streamIsSavedAsFreeFolder() throws Exception {
        start();
        // A minimal stream is served, with a header and an end marker and no segments.
        TestWeb.put("cdn.example", "/clip-720.m3u8", "#EXTM3U\n#EXT-X-ENDLIST\n");
        // An .m3u8 address gives an M3u8DownloadTask whose path is a folder. Because a folder
        // named "Clip" is taken, it becomes "Clip (1)" with no extension.
        DownloadTask task = download("m3u8", true);
        assertTrue(task instanceof M3u8DownloadTask);
        assertEquals(new File(Settings.getInstance().getDownloadFolder(), "Clip (1)").getAbsolutePath(), task.getFilePath());
    }

    @Test
    public void playStartsPlayerWithChosenQualityAndEntersHistory() {
        start();
        pickClip("mp4");
        // Entry 1 of the clip's actions offers its qualities for playing.
        clickItem(1);
        assertEquals(Arrays.asList("360p", "720p"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Index 1 of the quality list plays the 720p address.
        clickItem(1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // The player may be launched through a chooser, so the inner intent is unwrapped in that
        // case.
        Intent view = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://cdn.example/clip-720.mp4", view.getDataString());
        // Playing records a history item at index 0 with a null file path, since nothing was
        // saved.
        HistoryItem item = DownloadManagerInstance.getInstance().getHistoryItemList().get(0);
        assertEquals(Arrays.asList(null, "Clip", PAGE, "https://cdn.example/clip-720.mp4"),
                Arrays.asList(item.getFilePath(), item.getMediaName(), item.getRestoreUrl(), item.getMediaUrl()));
    }

    @Test
    public void nothingFoundShowsNoVideoToastAndSendsReport() throws Exception {
        start();
        // Only requests sent after this count, so requests from startup are never mistaken for the
        // report.
        int sent = TestWeb.requests().size();
        activity.getMediaDetectorDialog().mediaWebBrowserDidDetectNothing(browser(), false);
        activity.findViewById(R.id.imagebutton_download).performClick();

        // The message is read from the second child of the toast's custom view.
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.no_video_found), ((TextView) toast.getChildAt(1)).getText().toString());
        // The report is sent in the background. waitFor pumps the looper until a later request
        // carries the reason, where the space is form-encoded as '+'.
        waitFor(() -> TestWeb.requests().stream().skip(sent).anyMatch(r -> r.contains("reason=nothing+detected")));
    }

    /** A long touch offers its find at once (not through the button); a link opens in the browser. */
    @Test
    public void longTouchOffersLinkToOpenInBrowser() {
        start();
        MediaDetectorItem link = new MediaDetectorItem(MediaDetectorItem.ContentType.LINK, "https://site.example/next", "Next");
        // The true flag marks a long touch, so the find is offered without the button being
        // pressed.
        activity.getMediaDetectorDialog().mediaWebBrowserDidDetectMedia(browser(), new MediaDetectorPlaylist(link), true);

        // With a long touch on a single link, the first dialog is already the link's action list,
        // so item 0 here is "Open in the browser", which loads the link.
        AlertDialog dialog = clickItem(0);
        assertEquals("Open in the browser", shadowOf(dialog).getItems()[0]);
        assertEquals("https://site.example/next", shadowOf(browser()).getLastLoadedUrl());
    }

    @Test
    public void bannedHostIsRefusedWithItsMessage() {
        // A view intent for a refused host is delivered at launch; the refusal dialog appears
        // during start.
        activity = StartApp.start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://www.youtube.com/watch?v=1"))).get();

        assertEquals(activity.getString(R.string.youtube_ban_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The browser never loads the refused address.
        assertTrue(!shadowOf(browser()).getLastLoadedUrl().contains("youtube"));
    }

    /** ok.ru answers the video page with its player options; the clip's address carries a fresh key. */
    private static void serveOkRu(String id, String key) throws Exception {
        // The metadata is stored as a JSON string inside flashvars, and the whole options object
        // is HTML-encoded into the data-options attribute. The key in the clip's query lets tests
        // tell an old link from a refreshed one.
        JSONObject metadata = new JSONObject().put("movie", new JSONObject().put("title", "Clip " + id))
                .put("videos", new JSONArray().put(new JSONObject().put("name", "hd").put("url", "https://cdn.example/" + id + ".mp4?key=" + key)));
        JSONObject options = new JSONObject().put("playerId", "player" + id)
                .put("flashvars", new JSONObject().put("metadata", metadata.toString()));
        // The page is served under /video/<id> on the ok.ru host, the address the history tests
        // use as their restore URL.
        TestWeb.put("ok.ru", "/video/" + id, "<div data-options=\"" + TextUtils.htmlEncode(options.toString()) + "\"></div>");
    }

    /** A site module that finds the clip answers with its playlist alone. */
    @Test
    public void siteModuleAnswersOnlyWithItsPlaylist() throws Exception {
        serveOkRu("444", "key");
        // The second page carries its media address as url240 in a script variable.
        TestWeb.put("vk.com", "/video-4_4", "<script>var vars = {\"url240\":\"https://cdn.example/vk.mp4\"};</script>");
        // Each module gets its own answer list, and its description labels the assertion if that
        // module fails.
        for (MediaWebViewModule module : Arrays.asList(new MediaWebViewModuleOK_RU("444"), new MediaWebViewModuleVK_COM(Arrays.asList("video-4_4")))) {
            ArrayList<String> answers = new ArrayList<>();
            module.detect(new MediaWebViewModule.Delegate() {
                public void onReceivePlaylist(MediaDetectorPlaylist playlist) { answers.add("playlist"); }
                public void onReceiveNothing() { answers.add("nothing"); }
            });
            // Detection is asynchronous, so the looper is pumped until the first answer arrives.
            waitFor(() -> !answers.isEmpty());
            // Exactly one answer is expected; a "nothing" sent after the playlist would also fail
            // the test.
            assertEquals(module.description(), Arrays.asList("playlist"), answers);
        }
    }

    private ListView showHistory(HistoryItem... items) {
        for (HistoryItem item : items) {
            // Items keep the order they were added in: in the dead-link test, the first one added
            // is row 0.
            DownloadManagerInstance.getInstance().addHistoryItem(item);
        }
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Drawer row 1 opens the history page.
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up only after idle(), once the history page's views exist.
        return (ListView) activity.findViewById(R.id.historyListView);
    }

    @Test
    public void updateLinkReplacesMediaUrlOfHistoryItem() throws Exception {
        start();
        serveOkRu("111", "new");
        ListView history = showHistory(new HistoryItem(null, "My clip", "https://ok.ru/video/111",
                "https://cdn.example/111.mp4?key=old", HistoryItem.ContentType.MEDIA));

        // A long press on row 0 opens the item's menu, in which entry 3 updates the link.
        history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
        clickItem(3);

        // The page is fetched again in the background; the wait ends once the stored address
        // carries the new key.
        waitFor(() -> DownloadManagerInstance.getInstance().getHistoryItemList().get(0).getMediaUrl().endsWith("key=new"));
        HistoryItem item = DownloadManagerInstance.getInstance().getHistoryItemList().get(0);
        // The item is updated in place: the list still holds one item, and the user's name "My
        // clip" is kept.
        assertEquals(1, DownloadManagerInstance.getInstance().getHistoryItemList().size());
        assertEquals("My clip", item.getMediaName());
    }

    /** A dead link is found again and played; where the page has nothing any more the user is told. */
    @Test
    public void deadLinkIsUpdatedAndPlayedOrReportedMissing() throws Exception {
        start();
        // Only page 222 is served. Page 333 gets no answer, so its item stands for a page that has
        // nothing any more.
        serveOkRu("222", "new");
        ListView history = showHistory(
                new HistoryItem(null, "Found", "https://ok.ru/video/222", "https://cdn.example/222.mp4?key=old", HistoryItem.ContentType.MEDIA),
                new HistoryItem(null, "Gone", "https://ok.ru/video/333", "https://cdn.example/333.mp4?key=old", HistoryItem.ContentType.MEDIA));

        // Clicking plays the item. The old key is refreshed first, so the player receives the new
        // address.
        history.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent view = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals("https://cdn.example/222.mp4?key=new", view.getDataString());

        // For the missing page the user sees media_not_found, and the stored address stays as it
        // was.
        history.performItemClick(null, 1, 1);
        waitFor(() -> activity.getString(R.string.media_not_found).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("https://cdn.example/333.mp4?key=old",
                DownloadManagerInstance.getInstance().getHistoryItemList().get(1).getMediaUrl());
    }
}
