/*
 * Pairs a web view with the URL it loads for one frame, plus a flag callers can set.
 */
package com.draberel.media_webbrowser.frames;

import com.draberel.media_webbrowser.MediaWebView;

/**
 * A frame being searched: the view that loads it and the frame's URL.
 */
public class MediaFrameListItem {

    private MediaWebView     mediaWebView;
    private String           url;
    /**
     * Starts false and changes only through setNothing.
     */
    private boolean          nothing = false;

    public MediaFrameListItem(MediaWebView mediaWebView, String url) {
        this.mediaWebView = mediaWebView;
        this.url = url;
    }

    public MediaWebView getMediaWebView() {
        return mediaWebView;
    }

    public String getUrl() {
        return url;
    }

    public boolean isNothing() {
        return nothing;
    }

    public void setNothing(boolean nothing) {
        this.nothing = nothing;
    }
}
