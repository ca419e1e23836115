/*
 * Injects a media detector script into a WebView and calls functions on it. init loads the bundled
 * script from a raw resource, Base64-encodes it and wraps it in a guarded eval. It then fetches
 * the server copy asynchronously when no script is cached or the cached one is older than the
 * refresh interval, and replaces the local one with it. Every call goes through runJS, which posts
 * a javascript: URL on the Handler created in init, so init must run first and on a thread with a
 * Looper.
 */
package com.draberel.media_webbrowser;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebView;

import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.HttpRequest;

import java.util.Date;

public class JsHelper {
    public static final String JS_INTERFACE_NAME = "Android";
    public static final String JS_OBJECTS_DETECTED_CMD = "media";
    public static final String JS_FRAME_DETECTED_CMD = "frame";
    public static final String JS_MODULE_DETECTED_CMD = "module";
    public static final String JS_NOTHING_DETECTED_CMD = "nothing";
    public static final String JS_AJAX_URL_CHANGED_CMD = "ajax_url_changed";

    private static final String JS_GET_HTML_FUNC = "Android.testHtml(window.location.href, document.body.parentElement.outerHTML);";
    private static final String JS_DID_LOAD_VAR = "com_draberel_detector";
    private static final String JS_START_DETECT = JS_DID_LOAD_VAR + ".findMedia();";
    private static final String JS_STOP_MEDIA_FUNC = JS_DID_LOAD_VAR + ".stopMedia()";
    private static final String JS_LONG_TOUCH_FUNC = JS_DID_LOAD_VAR + ".longTouch(%d, %d)";

    private static Handler handler = null;
    private static String mediaDetectorJS = null;
    /**
     * Time of the last completed server fetch in milliseconds; it stays 0 until the first reply
     * arrives.
     */
    private static long jsLoadTime = 0;
    /**
     * Non-null while a fetch is in flight, which stops repeated init calls from starting a second
     * fetch.
     */
    private static HttpRequest httpRequest = null;

    public static void init(Context context) {
        handler = new Handler();
        long curTime = new Date().getTime();
        // Times are in milliseconds; the interval is in hours
        if ((mediaDetectorJS == null) ||
                ((curTime - jsLoadTime) / (3600L * 1000L) > Config.UPDATE_SERVER_JS_INTERVAL)) {
            if (mediaDetectorJS == null) {
                setMediaDetectorJS(loadLocalJS(context));
            }
            if (httpRequest == null) {
                httpRequest = new HttpRequest(Config.SERVER_JS_URL);
                httpRequest.setTimeout(1000 * Config.SERVER_JS_TIMEOUT);
                httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
                    @Override
                    public void responseDidReceive(HttpRequest.HttpResponse response) {
                        if (response != null) {
                            String data = response.getText();
                            if (data != null) {
                                setMediaDetectorJS(data);
                            }
                        }
                        // Set even when the fetch fails, so a failed fetch is not retried until
                        // the interval has passed again.
                        jsLoadTime = new Date().getTime();
                        httpRequest = null;
                    }
                });
            }
        }
    }

    private static String loadLocalJS(Context context) {
        String loadedText = FileTools.loadTextFileFromRaw(Config.JS_FILENAME_RAW_ID, context);
        String result = "";
        if (loadedText != null) {
            // Encoded because setMediaDetectorJS passes the text through window.atob. Server text
            // is wrapped unchanged and goes through the same decoding.
            result = Base64.encodeToString(loadedText.getBytes(), Base64.NO_WRAP);
        }
        return result;
    }

    private static void setMediaDetectorJS(String encodedJs) {
        // The typeof guard skips evaluation when the detector object already exists in the page,
        // so injecting the script again does not reload it.
        mediaDetectorJS = "if (typeof " + JS_DID_LOAD_VAR + " == 'undefined') eval( window.atob('" + encodedJs + "') )";
    }

    public static void tryToRunMediaDetectorJS(final WebView webView) {
        if (mediaDetectorJS != null) {
            runJS(webView, mediaDetectorJS);
        }
    }

    public static void startDetectMedia(WebView webView) {
        runJS(webView, JS_START_DETECT);
    }

    public static void longTouch(WebView webView, Point pt) {
        String js = String.format(JS_LONG_TOUCH_FUNC, pt.x, pt.y);
        runJS(webView, js);
    }

    public static void stopMedia(WebView webView) {
        runJS(webView, JS_STOP_MEDIA_FUNC);
    }

    public static void getHTML(WebView webView) {
        runJS(webView, JS_GET_HTML_FUNC);
    }

    private static void runJS(final WebView webView, final String js) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript: " + js);
            }
        });
    }
}
