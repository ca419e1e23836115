/*
 * Base type for site-specific detectors. A subclass is built with untyped media info, starts work
 * in detect and reports through the delegate, and stop lets a caller cancel that work.
 */
package com.draberel.media_webbrowser.modules;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

/**
 * A site-specific way to find media: made from what identifies the media (an id, a URL, JSON),
 * it reports one playlist or nothing to its delegate.
 */
public abstract class MediaWebViewModule {
    public interface Delegate {
        void onReceivePlaylist(MediaDetectorPlaylist playlist);
        void onReceiveNothing();
    }

    /**
     * Untyped, so each subclass checks what it received: the Vimeo module accepts only a String.
     */
    private Object mediaInfo;

    public MediaWebViewModule(Object mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public Object getMediaInfo() {
        return mediaInfo;
    }

    public abstract String description();

    /**
     * The result may arrive after detect returns.
     */
    public abstract void detect(Delegate delegate);

    public abstract void stop();

    /**
     * A playlist module is run only when the web view's delegate agrees to parse playlists.
     */
    public abstract boolean isPlaylist();
}
