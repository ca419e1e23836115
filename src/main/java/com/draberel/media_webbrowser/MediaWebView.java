/*
 * Wraps an Android WebView so that, besides showing pages, it finds playable media on them and
 * reports it to a Delegate. A load goes through loadWebPage, which may answer at once for a direct
 * media link or a URL-matched module, or else hands the page to the WebView. MediaWebViewClient
 * reports start and finish and then either runs a URL module or injects JavaScript whose callbacks
 * arrive in MediaWebViewJsInterface. Those callbacks lead to the media, frame or module parsers,
 * which report through sendPlaylist or sendNothing. Shared flags such as autoDetectInfoDidSend and
 * isJsLoaded make automatic detection report once per page, while long-touch detection may report
 * again and again.
 */
package com.draberel.media_webbrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draberel.media_webbrowser.frames.MediaFrameListDetector;
import com.draberel.media_webbrowser.modules.MediaWebViewModule;
import com.draberel.media_webbrowser.modules.MediaWebViewModuleFactory;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.android_tools.UrlTools;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MediaWebView extends WebView implements View.OnTouchListener, View.OnLongClickListener
{
    /**
     * Receives calls from page script, registered under the name "Android" in init; as
     * JavascriptInterface methods they run on a WebView thread, not the UI thread.
     */
    private class MediaWebViewJsInterface
    {
        @JavascriptInterface
        public void log(String data)
        {
            MediaWebView.this.log("js log: " + data);
        }

        @JavascriptInterface
        public void testHtml(String curUrl, String data)
        {
            MediaWebView.this.log("test html for url: " + curUrl);
            // Splits the HTML into 1000-character chunks so each log line stays short; for a
            // length of 2500 the loop runs i = 0, 1, 2 and logs 0–1000, 1000–2000 and 2000–2500,
            // and for an exact multiple such as 2000 the last pass logs an empty string.
            for (int i = 0; i <= data.length() / 1000; i++)
            {
                int start = i*1000;
                int end = (i + 1)*1000;
                if (end > data.length()) {
                    end = data.length();
                }
                MediaWebView.this.log(data.substring(start, end));
            }
        }

        @JavascriptInterface
        public void jsDidLoad(String url, String title)
        {
            MediaWebView.this.log("js did load: " + url + ", title: " + title);
            // Marks the injected script as ready so that onLongClick will forward long touches,
            // stores the page title for getMediaTitle, and then asks the script to begin
            // detection.
            isJsLoaded = true;
            mediaTitle = title;
            JsHelper.startDetectMedia(MediaWebView.this);
        }

        @JavascriptInterface
        public void didDetectInfo(String cmd, String info)
        {
            MediaWebView.this.log("js cmd: " + cmd + ": " + info);

            // Info that fails to parse is dropped without reporting anything, so the JS timeout
            // started in runJS may still fire and report nothing.
            MediaWebViewJsInfo jsInfo = MediaWebViewJsInfo.parse(info);
            if (jsInfo == null) return;

            // Ajax URL changes are handled before the other checks, so they are processed even
            // after this page's automatic result has been sent.
            if (cmd.equals("ajax_url_changed")) {
                MediaWebView.this.parseAjaxUrlChanged(jsInfo);
            }
            else if (!jsInfo.isLongTouch()) {
                // Any automatic answer from the script, even one that is later ignored, cancels
                // the JS timeout.
                MediaWebView.this.jsTimeOutTimerStop();

                // While a module is doing automatic detection, script results are ignored so that
                // only the module reports for this page.
                if (MediaWebView.this.autoModuleDetector != null) {
                    return;
                }

                if (MediaWebView.this.autoDetectInfoDidSend) {
                    return;
                }

                if (cmd.equals("media")) {
                    MediaWebView.this.parseMedia(jsInfo);
                }
                else if (cmd.equals("frame")) {
                    MediaWebView.this.parseFrame(jsInfo);
                }
                else if (cmd.equals("module")) {
                    MediaWebView.this.parseModule(jsInfo);
                }
                else if (cmd.equals("nothing")) {
                    MediaWebView.this.parseFrames(jsInfo);
                }
            }
            else { //long touch
                // Long-touch info skips the module and already-sent checks, so each long touch can
                // produce its own result.
                if (cmd.equals("media")) {
                    MediaWebView.this.parseMedia(jsInfo);
                }
                else if (cmd.equals("frame")) {
                    MediaWebView.this.parseFrame(jsInfo);
                }
                else if (cmd.equals("module")) {
                    MediaWebView.this.parseModule(jsInfo);
                }
                else if (cmd.equals("nothing")) {
                    MediaWebView.this.parseFrames(jsInfo);
                }
            }
        }
    }

    private class MediaWebChromeClient extends WebChromeClient
    {
        /**
         * Forwards page console output to this view's log; returning false leaves the default
         * console handling in place.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
            super.onConsoleMessage(consoleMessage);
            log("onConsoleMessage: " + consoleMessage.message());
            return false;
        }
    }

    private class MediaWebViewClient extends WebViewClient
    {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            // When loadResources is off (nested frames, see setFrameLevel), requests that
            // canLoadResourse rejects get an empty response instead of being fetched.
            if (!loadResources && !canLoadResourse(url)) {
                return new WebResourceResponse("", "", new ByteArrayInputStream("".getBytes()));
            }
            else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true cancels the navigation when the delegate vetoes it; otherwise the new
            // URL becomes the start URL and false lets the WebView load it.
            if ((delegate != null) && (!delegate.mediaWebBrowserShouldStartLoadPage(MediaWebView.this, url)))
            {
                //stop loading
                return true;
            }

            log("click: " + url);
            initStartUrl(url);
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

            // A page the delegate rejects still loads, but no start event is sent and no finish
            // timeout is armed for it.
            if ((delegate == null) || (delegate.mediaWebBrowserShouldStartLoadPage(MediaWebView.this, url)))
            {
                initStartUrl(url);
                curUrl = url;
                sendDidStartLoad();
                // Arms a fallback that calls onPageFinished on its own if the WebView never
                // reports the finish within the configured timeout.
                onPageFinishedTimerStart();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Stops the fallback timer so the real and the timed finish never both run.
            onPageFinishedTimerStop();

            // Once this page's automatic result has been sent (or stopLoading ran), a finish,
            // including a repeated one, starts no new detection.
            if (autoDetectInfoDidSend) {
                return;
            }

            if ((delegate == null) || (delegate.mediaWebBrowserShouldStartLoadPage(MediaWebView.this, url)))
            {
                curUrl = url;
                sendDidFinishLoad();

                // A module matched from the URL takes priority; the detector script is injected
                // only when no module claims the URL.
                boolean isModuleDetected = parseModuleFromCurrentUrl();
                if (!isModuleDetected) {
                    runJS();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Stops the finish timeout and passes the error on; sendError also calls stopLoading,
            // which blocks any later automatic result for this page.
            super.onReceivedError(view, errorCode, description, failingUrl);

            onPageFinishedTimerStop();
            sendError(errorCode, description);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale)
        {
        }
    }

    /**
     * Callbacks for the owner of the view; the should-methods act as vetoes and the did-methods as
     * notifications, and several are posted to the main thread while others are called on whatever
     * thread produced them.
     */
    public interface Delegate
    {
        boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webView, String url);
        void mediaWebBrowserDidStartLoadPage(MediaWebView webView);
        void mediaWebBrowserDidFinishLoadPage(MediaWebView webView);
        boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webView);
        boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webView, boolean isLongTouch);
        void mediaWebBrowserDidDetectMedia(MediaWebView webView, MediaDetectorPlaylist playlist, boolean isLongTouch);
        void mediaWebBrowserDidDetectNothing(MediaWebView webView, boolean isLongTouch);
        void mediaWebBrowserDidError(MediaWebView webView, String errorDescription);
        void mediaWebBrowserDidLongTouch(MediaWebView webView);
    }

    /**
     * Returned by getUrl when neither this view nor the WebView has a URL, so getUrl never returns
     * null.
     */
    private static final String EMPTY_URL = "about:blank";

    private Delegate delegate = null;
    private MediaWebViewClient mediaWebViewClient;
    /**
     * The last http or https URL navigated to; its host decides which sub-resources
     * canLoadResourse lets through.
     */
    private String startUrl;
    private String curUrl;
    private String defaultUserAgent;
    private String mediaTitle;
    private int frameLevel;
    /**
     * True only at frame level 0; when false, images are not loaded and cross-host requests are
     * blocked.
     */
    private boolean loadResources;
    private boolean isJsLoaded;
    /**
     * When true, loadWebPage asks the module factory before loading, so a matching URL can be
     * handled without loading the page.
     */
    private boolean checkModulesAtLoadingStart;
    /**
     * Guards the automatic result so it reaches the delegate at most once per page; it is reset by
     * sendDidStartLoad and set by sendPlaylist, sendNothing and stopLoading.
     */
    private boolean autoDetectInfoDidSend;
    /**
     * Set on each ACTION_DOWN and passed to the script on long click to find the element under the
     * finger.
     */
    private Point lastTouchPoint;
    private Timer jsTimeOutTimer;
    private Timer onPageFinishedTimer;
    /**
     * Automatic and long-touch detection each have their own frame detector and module slot, so
     * their results travel with the matching isLongTouch flag.
     */
    private MediaFrameListDetector autoFrameListDetector;
    private MediaFrameListDetector longTouchFrameListDetector;
    private MediaWebViewModule autoModuleDetector;
    private MediaWebViewModule longTouchModuleDetector;

    /**
     * Incremented by every load that passes the URL and delegate checks in loadWebPage.
     */
    private static int uses = 0;

    // CONSTRUCTORS
    public MediaWebView(Context context)
    {
        super(context);
        init(context);
    }

    public MediaWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MediaWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public MediaWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);
        init(context);
    }

    // Override super functions

    @Override
    public void loadUrl(String url)
    {
        // Both loadUrl overloads go through the media and module checks first; the caller's
        // headers are dropped, and getHeadersForUrl supplies any headers instead.
        loadWebPageWithLicenseChecking(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders)
    {
        loadWebPageWithLicenseChecking(url);
    }

    @Override
    public void stopLoading()
    {
        // Setting the flag before stopping means script callbacks still in flight can no longer
        // deliver an automatic result for this page.
        autoDetectInfoDidSend = true; //skip all info from js
        super.stopLoading();
        stopAllExceptWebView();
    }

    @Override
    public String getUrl()
    {
        // The view's own URL wins over the WebView's because module and Ajax handling set curUrl
        // to URLs the WebView did not load.
        if (curUrl != null) {
            return curUrl;
        }
        else if (super.getUrl() != null) {
            return super.getUrl();
        }
        else {
            return EMPTY_URL;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Only the press position is recorded; returning false lets the WebView handle the touch
        // as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            lastTouchPoint = new Point(x, y);
        }

        return false;
    }

    @Override
    public boolean onLongClick(View view)
    {
        // Before the script has reported jsDidLoad there is nothing to query, so the long touch is
        // consumed but ignored.
        if (isJsLoaded)
        {
            log("onLongClick");

            if (delegate != null) {
                delegate.mediaWebBrowserDidLongTouch(this);
            }
            JsHelper.longTouch(this, lastTouchPoint);
        }

        // Returning true consumes the long click, so the WebView's own long-press handling does
        // not run.
        return true;
    }

    // Public functions

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }

    public void setFrameLevel(int frameLevel)
    {
        this.frameLevel = frameLevel;
        // Frames found on this page are loaded by nested views one level deeper, e.g. level 0
        // gives nested level 1.
        autoFrameListDetector.setFrameLevel(frameLevel + 1);
        longTouchFrameListDetector.setFrameLevel(frameLevel + 1);
        // Only the top-level view loads images and foreign resources; nested frame views fetch
        // just the page host and scripts.
        setLoadResources(frameLevel == 0);
    }

    public int getFrameLevel()
    {
        return frameLevel;
    }

    public String getMediaTitle()
    {
        // Prefers the title from the script or a direct media file name and falls back to the
        // WebView page title.
        if (mediaTitle != null) {
            return mediaTitle;
        }
        else {
            return super.getTitle();
        }
    }

    public void setLoadResources(boolean loadResources)
    {
        this.loadResources = loadResources;
        getSettings().setLoadsImagesAutomatically(loadResources);
    }

    public void setCheckModulesAtLoadingStart(boolean checkModulesAtLoadingStart)
    {
        this.checkModulesAtLoadingStart = checkModulesAtLoadingStart;
    }

    // Private functions

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private void init(Context context)
    {
        // All constructors call this, so every view starts with no delegate, no URL and detection
        // flags cleared.
        delegate = null;
        curUrl = null;
        mediaTitle = null;
        isJsLoaded = false;
        autoDetectInfoDidSend = false;
        checkModulesAtLoadingStart = false;
        startUrl = null;

        defaultUserAgent = getSettings().getUserAgentString();

        //listeners
        autoFrameListDetector = new MediaFrameListDetector(context, frameLevel + 1);
        // The detectors must exist before setFrameLevel, which calls into both; frameLevel is
        // still 0 here, so both are created at level 1.
        longTouchFrameListDetector = new MediaFrameListDetector(context, frameLevel + 1);
        setFrameLevel(0);

        //js tools
        JsHelper.init(context);

        //settings
        getSettings().setDomStorageEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setJavaScriptEnabled(true);
        // The name "Android" is the global through which injected script reaches
        // MediaWebViewJsInterface.
        addJavascriptInterface(new MediaWebViewJsInterface(), "Android");

        mediaWebViewClient = new MediaWebViewClient();
        setWebViewClient(mediaWebViewClient);
        setOnTouchListener(this);
        setLongClickable(true);
        setOnLongClickListener(this);
    }

    private void setUserAgentForUrl(String url)
    {
    }

    private Map<String, String> getHeadersForUrl(String url)
    {
        //returns a Referer header for some known video hosts, otherwise null

        Map<String, String> headers = null;

        Uri uri = Uri.parse(url);
        String domain = uri.getHost();
        if (domain != null)
        {
            if (domain.contains("staticdn.nl") ||
                domain.contains("staticnlcdn.com") ||
                domain.contains("cdnapponline.com") ||
                domain.equals("pandastream.cc") ||
                domain.equals("apollocdn.cc") ||
                domain.equals("serpens.nl") ||
                domain.equals("moonwalk.cc") ||
                domain.equals("capricornus.cc") ||
                domain.equals("37.220.36.15") ||
                domain.equals("moon.hdkinoteatr.com") ||
                domain.endsWith("cdn2hd.xyz"))
            {
                headers = new HashMap<String, String>();
                headers.put("Referer", "http://gidonline.club/");
            }
        }

        return headers;
    }

    private void log(String text)
    {
        Log.i("MediaWebView", "#" + frameLevel + ": " + text);
    }

    private void loadWebPageWithLicenseChecking(String url)
    {
        loadWebPage(url);
    }

    private void loadWebPage(String url)
    {
        // Null or malformed URLs, and URLs the delegate rejects, are ignored without any callback.
        if ((url == null) || (!URLUtil.isValidUrl(url))) return;
        if ((delegate != null) && (!delegate.mediaWebBrowserShouldStartLoadPage(this, url))) return;

        uses++;

        // A URL whose extension is a known media format is reported as media without being loaded,
        // and a module match likewise returns before the WebView sees the URL.
        if (checkMediaUrl(url)) return;
        if (checkModulesAtLoadingStart && parseModuleFromUrl(url)) return;

        // The start URL is recorded before loading so that the resource filter compares against
        // the new host from the first request.
        initStartUrl(url);

        Map<String, String> headers = getHeadersForUrl(url);
        if (headers == null) {
            super.loadUrl(url);
        }
        else {
            super.loadUrl(url, headers);
        }
    }

    private void initStartUrl(String url)
    {
        setUserAgentForUrl(url);

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Only http and https URLs replace startUrl, so navigating to a page like about:blank
        // keeps the last web host for resource filtering.
        if ((scheme != null) && ((scheme.equals("http") || scheme.equals("https")))) {
            startUrl = url;
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    private boolean canLoadResourse(String url)
    {
        // With no start URL yet, or for non-web schemes, everything is allowed.
        if (startUrl == null) return true;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ((scheme == null) || (!scheme.equals("http") && !scheme.equals("https"))) return true;

        //js
        String ext = UrlTools.getFileNameExtensionFromUrl(url);
        // Scripts are always allowed, wherever they are hosted, since detection depends on page
        // script.
        if ((ext != null) && (ext.toLowerCase().equals("js"))) return true;

        //compare hosts
        Uri webViewURI = Uri.parse(startUrl);
        if (webViewURI.getHost().equals(uri.getHost())) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean checkMediaUrl(String url)
    {
        if ((url == null) || (url.length() == 0)) return false;

        String ext = UrlTools.getFileNameExtensionFromUrl(url);
        if ((ext == null) || (ext.length() == 0)) return false;

        List<String> formats = Arrays.asList(Config.mediaFormats);
        // The extension is lower-cased before lookup, so "MP4" matches a lower-case "mp4" entry if
        // that entry is in Config.mediaFormats.
        if (!formats.contains(ext.toLowerCase())) {
            return false;
        }

        // Replays a start and a finish so the delegate sees the same sequence of events as for a
        // normal page before the media is reported.
        curUrl = url;
        sendDidStartLoad();
        sendDidFinishLoad();

        mediaTitle = UrlTools.getFileNameFromUrl(url);
        if (mediaTitle == null) {
            mediaTitle = "";
        }

        MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, url);
        ArrayList<MediaDetectorItem> items = new ArrayList<MediaDetectorItem>();
        items.add(item);
        // The single item is sent as an automatic result, so it counts as this page's one
        // automatic answer.
        sendMedia(items, false);
        return true;
    }

    private void stopAllExceptWebView()
    {
        jsTimeOutTimerStop();

        // The frame detectors are stopped on the main thread, whatever thread calls this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                autoFrameListDetector.stop();
                longTouchFrameListDetector.stop();
            }
        });

        final MediaWebViewModule autoModule = autoModuleDetector;
        final MediaWebViewModule longTouchModule = longTouchModuleDetector;
        // The fields are cleared at once, which lets didDetectInfo accept script results again,
        // while the old modules are stopped on a new thread.
        autoModuleDetector = null;
        longTouchModuleDetector = null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (autoModule != null) {
                    autoModule.stop();
                }
                if (longTouchModule != null) {
                    longTouchModule.stop();
                }
            }
        }).start();
    }

    private void onPageFinishedTimerStart()
    {
        // Cancels a pending timer first so at most one finish fallback is pending.
        onPageFinishedTimerStop();

        onPageFinishedTimer = new Timer();
        onPageFinishedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("onPageFinished timeout");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs the client's normal finish path on the main thread with the current
                        // URL, as if the WebView had reported it.
                        mediaWebViewClient.onPageFinished(MediaWebView.this, curUrl);
                    }
                });
            }
        }, Config.ON_PAGE_FINISHED_TIMEOUT);
    }

    private void onPageFinishedTimerStop()
    {
        if (onPageFinishedTimer != null) {
            onPageFinishedTimer.cancel();
            onPageFinishedTimer = null;
        }
    }

    private void runJS()
    {
        log("run js");
        // The timeout is armed before injection so a script that never answers still ends in a
        // nothing result.
        jsTimeOutTimerStart();
        JsHelper.tryToRunMediaDetectorJS(this);
    }

    private void jsTimeOutTimerStart()
    {
        jsTimeOutTimerStop();

        jsTimeOutTimer = new Timer();
        jsTimeOutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                log("js timeout");
                // Runs on the timer thread; sendNothing ignores it if a result has already been
                // sent for this page.
                sendNothing(false);
            }
        }, Config.JS_TIMEOUT);
    }

    private void jsTimeOutTimerStop()
    {
        if (jsTimeOutTimer != null) {
            jsTimeOutTimer.cancel();
            jsTimeOutTimer = null;
        }
    }

    private void sendDidStartLoad()
    {
        // Resets per-page state so the new page can report again; stopAllExceptWebView also
        // cancels the JS timeout and any frame or module work from the previous page.
        isJsLoaded = false;
        autoDetectInfoDidSend = false;
        mediaTitle = null;

        stopAllExceptWebView();

        log("start load: " + getUrl());
        if (delegate != null) {
            delegate.mediaWebBrowserDidStartLoadPage(this);
        }
    }

    private void sendDidFinishLoad()
    {
        log("finish load: " + getUrl());
        if (delegate != null) {
            delegate.mediaWebBrowserDidFinishLoadPage(this);
        }
    }

    private void sendMedia(ArrayList<MediaDetectorItem> items, boolean isLongTouch)
    {
        MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(items);
        sendPlaylist(playlist, isLongTouch);
    }

    private void sendPlaylist(final MediaDetectorPlaylist playlist, final boolean isLongTouch)
    {
        // Automatic results are sent once per page and cancel the JS timeout; long-touch results
        // are always passed on.
        if (!isLongTouch) {
            if (autoDetectInfoDidSend) {
                return;
            }
            autoDetectInfoDidSend = true;
            jsTimeOutTimerStop();
        }

        if (delegate != null)
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, so the restore URL and names are taken from the
                    // view's state at that moment; names are fixed with the page URL and title
                    // only at frame level 0.
                    playlist.setRestoreURL(getUrl());
                    if (frameLevel == 0) {
                        MediaWebViewParsing.fixMediaItemsName(playlist.getItems(), getUrl(), getMediaTitle());
                    }
                    delegate.mediaWebBrowserDidDetectMedia(MediaWebView.this, playlist, isLongTouch);
                }
            });
        }
    }

    private void sendNothing(boolean isLongTouch)
    {
        if (!isLongTouch) {
            if (autoDetectInfoDidSend) {
                return;
            }
            autoDetectInfoDidSend = true;
            jsTimeOutTimerStop();
        }

        // Unlike sendPlaylist, the delegate is called directly on the calling thread, which may be
        // the timer or the script thread.
        if (delegate != null) {
            delegate.mediaWebBrowserDidDetectNothing(this, isLongTouch);
        }
    }

    private void sendError(int errorCode, String errorDescription)
    {
        log("loading error: code=" + errorCode + ", description=" + errorDescription + ", url=" + getUrl());
        // Stopping first blocks any later automatic result, so the error is the last report for
        // this page.
        stopLoading();
        if (delegate != null) {
            delegate.mediaWebBrowserDidError(this, errorDescription);
        }
    }

    private void parseMedia(MediaWebViewJsInfo jsInfo)
    {
        ArrayList<MediaDetectorItem> items = MediaWebViewParsing.parseMedia(jsInfo, getUrl());
        // A null or empty item list becomes a nothing result with the same long-touch flag.
        if ((items == null) || (items.size() == 0)) { //no media items
            sendNothing(jsInfo.isLongTouch());
            return;
        }

        sendMedia(items, jsInfo.isLongTouch());
    }

    private void parseFrames(MediaWebViewJsInfo jsInfo)
    {
        ArrayList<String> frameUrlList = MediaWebViewParsing.parseFrames(jsInfo, getUrl());
        if ((frameUrlList == null) || (frameUrlList.size() == 0)) {
            sendNothing(jsInfo.isLongTouch());
        }
        else {
            // Frame URLs found on the page are handed to a frame detector, which loads them in
            // nested views.
            loadFrames(frameUrlList, jsInfo.isLongTouch());
        }
    }

    private void parseFrame(MediaWebViewJsInfo jsInfo)
    {
        String url = MediaWebViewParsing.parseFrame(jsInfo, getUrl());
        if (url == null) {
            sendNothing(jsInfo.isLongTouch());
            return;
        }

        ArrayList<String> frameUrlList = new ArrayList<String>();
        frameUrlList.add(url);

        loadFrames(frameUrlList, jsInfo.isLongTouch());
    }

    private void parseAjaxUrlChanged(MediaWebViewJsInfo jsInfo)
    {
        String url = MediaWebViewParsing.parseAjaxUrlChanged(jsInfo);
        if (url == null) return;

        curUrl = url;
        sendDidStartLoad();
        sendDidFinishLoad();
        // sendDidStartLoad cleared isJsLoaded, but the script is still in the page, so it is set
        // back before detection restarts.
        isJsLoaded = true;

        JsHelper.startDetectMedia(MediaWebView.this);
    }

    private void parseModule(MediaWebViewJsInfo jsInfo)
    {
        MediaWebViewModule module = MediaWebViewParsing.parseModule(jsInfo);
        if (module == null) return;

        // Storing the module in the auto slot makes didDetectInfo ignore further automatic script
        // results while the module works.
        if (jsInfo.isLongTouch()) {
            longTouchModuleDetector = module;
            detectWithModule(longTouchModuleDetector, true);
        }
        else {
            autoModuleDetector = module;
            detectWithModule(autoModuleDetector, false);
        }
    }

    private boolean parseModuleFromCurrentUrl()
    {
        return parseModuleFromUrl(getUrl());
    }

    private boolean parseModuleFromUrl(String url)
    {
        MediaWebViewModule module = MediaWebViewModuleFactory.moduleWithURL(url);
        if (module == null) {
            return false;
        }

        curUrl = url;

        if (checkModulesAtLoadingStart) {
            // This runs from loadWebPage before any page start, so the flag is reset here to let
            // the module's automatic result through even after an earlier stopLoading.
            autoDetectInfoDidSend = false;
        }

        autoModuleDetector = module;
        log("cur url module: " + autoModuleDetector.description());
        detectWithModule(autoModuleDetector, false);
        return true;
    }

    private void loadFrames(final ArrayList<String> frameUrlList, final boolean isLongTouch)
    {
        // Frames are loaded only if a delegate exists and agrees; otherwise nothing is reported
        // for this request.
        if ((delegate != null) && (delegate.mediaWebBrowserShouldStartLoadFrames(this, isLongTouch)))
        {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (isLongTouch) {
                        longTouchFrameListDetector.start(
                                frameUrlList,
                                new MediaFrameListDetector.Delegate() {
                                    @Override
                                    public void onReceivePlaylist(MediaDetectorPlaylist playlist) {
                                        sendPlaylist(playlist, true);
                                    }

                                    @Override
                                    public void onReceiveNothing() {
                                        sendNothing(true);
                                    }

                                    // Nested views ask this view's delegate before loading a frame
                                    // page, and load it when there is no delegate.
                                    @Override
                                    public boolean shouldStartLoadPage(MediaWebView webView, String url) {
                                        if (delegate != null) {
                                            return delegate.mediaWebBrowserShouldStartLoadPage(webView, url);
                                        }
                                        else {
                                            return true;
                                        }
                                    }
                                }
                        );
                    }
                    else {
                        autoFrameListDetector.start(
                                frameUrlList,
                                new MediaFrameListDetector.Delegate() {
                                    @Override
                                    public void onReceivePlaylist(MediaDetectorPlaylist playlist) {
                                        sendPlaylist(playlist, false);
                                    }

                                    @Override
                                    public void onReceiveNothing() {
                                        sendNothing(false);
                                    }

                                    @Override
                                    public boolean shouldStartLoadPage(MediaWebView webView, String url) {
                                        if (delegate != null) {
                                            return delegate.mediaWebBrowserShouldStartLoadPage(webView, url);
                                        }
                                        else {
                                            return true;
                                        }
                                    }
                                }
                        );
                    }
                }
            });
        }
    }

    private void detectWithModule(final MediaWebViewModule module, final boolean isLongTouch)
    {
        if (module != null)
        {
            // A playlist module runs only with a delegate that approves playlist parsing;
            // otherwise a nothing result is sent.
            if (module.isPlaylist() && ((delegate == null) || (!delegate.mediaWebBrowserShouldStartParsePlaylist(this))))
            {
                sendNothing(isLongTouch);
            }
            else
            {
                // The module's answers go through sendPlaylist or sendNothing with the same flag,
                // so the once-per-page rule also holds for modules.
                module.detect(
                    new MediaWebViewModule.Delegate() {
                        @Override
                        public void onReceivePlaylist(MediaDetectorPlaylist playlist) {
                            sendPlaylist(playlist, isLongTouch);
                        }

                        @Override
                        public void onReceiveNothing() {
                            sendNothing(isLongTouch);
                        }
                    }
                );
            }
        }
    }
}
