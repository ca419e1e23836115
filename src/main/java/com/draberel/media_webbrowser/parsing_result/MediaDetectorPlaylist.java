/*
 * Groups items found together and spreads one restore URL to those without their own.
 */
package com.draberel.media_webbrowser.parsing_result;

import java.util.ArrayList;

/**
 * The items one detection found, in page order.
 */
public class MediaDetectorPlaylist {
    private ArrayList<MediaDetectorItem> items;
    /**
     * Null until setRestoreURL is called.
     */
    private String restoreURL = null;

    public MediaDetectorPlaylist(ArrayList<MediaDetectorItem> items) {
        this.items = items;
    }

    public MediaDetectorPlaylist(MediaDetectorItem item) {
        this.items = new ArrayList<>();
        this.items.add(item);
    }

    public ArrayList<MediaDetectorItem> getItems() {
        return items;
    }

    public String getRestoreURL() {
        return restoreURL;
    }

    /**
     * Items that already have a restore URL (a module's own page) keep it.
     */
    public void setRestoreURL(String restoreURL) {
        this.restoreURL = restoreURL;
        for (MediaDetectorItem item : items) {
            if (item.getRestoreURL() == null) {
                item.setRestoreURL(restoreURL);
            }
        }
    }
}
