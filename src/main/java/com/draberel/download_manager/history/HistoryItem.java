/*
 * An immutable, serializable history record. The content type can be stored as its enum ordinal
 * and rebuilt by the int constructor. That makes the order of ContentType's constants part of the
 * stored format: reordering or inserting constants changes what old ordinals mean.
 */
package com.draberel.download_manager.history;

import java.io.Serializable;

/**
 * One history entry: a downloaded file (filePath set) or played remote media (filePath null),
 * with the page it came from (restoreUrl) and the media URL.
 */
public class HistoryItem implements Serializable {
    /**
     * Fixed, so serialized items stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum ContentType {
        MEDIA,
        IMAGE,
        LINK,
        PLAYLIST,
        UNKNOWN
    }

    private final String filePath;
    private final String mediaName;
    private final String restoreUrl;
    private final String mediaUrl;
    private final ContentType contentType;

    public HistoryItem(String filePath, String mediaName, String restoreUrl, String mediaUrl, ContentType contentType) {
        this.filePath = filePath;
        this.mediaName = mediaName;
        this.restoreUrl = restoreUrl;
        this.mediaUrl = mediaUrl;
        this.contentType = contentType;
    }

    /**
     * The ordinal is the one stored by getContentTypeInt.
     */
    public HistoryItem(String filePath, String mediaName, String restoreUrl, String mediaUrl, int contentTypeOrdinal) {
        // For example, 3 gives PLAYLIST; any value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        this(filePath, mediaName, restoreUrl, mediaUrl, ContentType.values()[contentTypeOrdinal]);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMediaName() {
        return mediaName;
    }

    public String getRestoreUrl() {
        return restoreUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public int getContentTypeInt() {
        return contentType.ordinal();
    }
}
