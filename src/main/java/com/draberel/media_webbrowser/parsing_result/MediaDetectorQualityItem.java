/*
 * Holds a URL and the label shown for it. The label may be empty.
 */
package com.draberel.media_webbrowser.parsing_result;

/**
 * One downloadable URL of a media item, named by its quality (e.g. "720p").
 */
public class MediaDetectorQualityItem {
    private String url;
    private String name;

    public MediaDetectorQualityItem(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
