/*
 * Holds one detected item. Its name may be null until it is fixed, and the quality list is kept by
 * reference, so later changes through getQualityItems show in the item.
 */
package com.draberel.media_webbrowser.parsing_result;

import java.util.ArrayList;

/**
 * One thing found on a page: its kind, its name, its URLs by quality and the page it can be found
 * again on (the restore URL).
 */
public class MediaDetectorItem {
    public enum ContentType {
        MEDIA,
        IMAGE,
        LINK,
        PLAYLIST,
        UNKNOWN
    }

    private ContentType contentType;
    private String name;
    private ArrayList<MediaDetectorQualityItem> qualityItems;
    /**
     * Null until set directly or filled in by MediaDetectorPlaylist.setRestoreURL.
     */
    private String restoreURL = null;

    public MediaDetectorItem(ContentType contentType, String url) {
        // The name stays null.
        this(contentType, url, null);
    }

    /**
     * A single URL becomes the item's only quality.
     */
    public MediaDetectorItem(ContentType contentType, String url, String name) {
        this.contentType = contentType;
        this.name = name;
        this.qualityItems = new ArrayList<>();
        // One quality with an empty name.
        this.qualityItems.add(new MediaDetectorQualityItem(url, ""));
    }

    public MediaDetectorItem(ContentType contentType, ArrayList<MediaDetectorQualityItem> qualityItems, String name) {
        this.contentType = contentType;
        this.name = name;
        // The caller's list is stored as passed.
        this.qualityItems = qualityItems;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<MediaDetectorQualityItem> getQualityItems() {
        return qualityItems;
    }

    public String getRestoreURL() {
        return restoreURL;
    }

    public void setRestoreURL(String restoreURL) {
        this.restoreURL = restoreURL;
    }
}
