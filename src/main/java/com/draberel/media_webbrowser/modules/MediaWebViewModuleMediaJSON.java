/*
 * Reuses the inherited JSON playlist parser on data that is already inline, so no request is made
 * and there is nothing to cancel.
 */
package com.draberel.media_webbrowser.modules;

/**
 * The media list a page holds inline as JSON (its text or object), in the form the JSON playlist
 * module loads from a URL: {"playlist": [{"comment": name, "file": url}, ...]}, where an entry with
 * its own "playlist" is a folder.
 */
public class MediaWebViewModuleMediaJSON extends MediaWebViewModuleJsonPlaylist {

    public MediaWebViewModuleMediaJSON(Object mediaInfo) {
        super(mediaInfo);
    }

    @Override
    public String description() {
        return "media JSON";
    }

    @Override
    public void detect(Delegate delegate) {
        // Set before parsing, because the inherited parser reports to this field.
        this.delegate = delegate;
        // String.valueOf turns a JSONObject into its JSON text and null into "null".
        parseJson(String.valueOf(getMediaInfo()));
    }
}
