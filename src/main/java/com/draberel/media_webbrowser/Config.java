/*
 * Tuning values for the media-detecting web view: timeouts, the refresh interval for the
 * downloaded detector script and its bundled fallback resource. It also lists the file extensions
 * treated as media or as playlists.
 */
package com.draberel.media_webbrowser;

public class Config {
    public static final boolean TEST_HTML = false;

    /**
     * Milliseconds, unlike the seconds and hours used by the next two values.
     */
    public static final long JS_TIMEOUT = 10000;
    public static final int SERVER_JS_TIMEOUT = 10; // sec
    public static final int UPDATE_SERVER_JS_INTERVAL = 12; // hours
    public static final long ON_PAGE_FINISHED_TIMEOUT = 2 * 60 * 1000; // 2 minutes

    public static final int JS_FILENAME_RAW_ID = R.raw.media_detector;

    public static final String SERVER_JS_URL = "https://server.example/avd/get_info.php?os=android";
    public static final String[] mediaFormats = new String[] {
            "mp4", "m3u8", "avi", "flv", "mov", "qt", "3g2", "3gp", "3gpp",
            "m4v", "mpg", "mts", "mkv", "wmv",
            "mp3", "m4a", "caf", "wav", "aif", "aiff", "aac", "au", "ape", "flac", "wma"
    };

    public static final String[] playlistFormats = new String[] {
            "m3u"
    };

    public static final String LOG_TAG = "MediaWebView";
}
