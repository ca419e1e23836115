package com.draberel.media_webbrowser;

import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.media_webbrowser.modules.MediaWebViewModule;
import com.draberel.media_webbrowser.modules.MediaWebViewModuleFactory;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the detector script's findings (MediaWebViewJsInfo) into media items, frame URLs and
 * modules. URLs are resolved against the page; only http and https URLs are kept.
 */
public class MediaWebViewParsing {

    /**
     * One item per reported item that has at least one usable source; a URL already taken by an
     * earlier item or source is dropped.
     */
    public static ArrayList<MediaDetectorItem> parseMedia(MediaWebViewJsInfo jsInfo, String pageUrl) {
        ArrayList<MediaDetectorItem> items = new ArrayList<>();
        JSONArray itemArray = jsInfo.getItems();
        if (itemArray == null) {
            return items;
        }

        // The list spans all items, so a URL seen in an earlier item is dropped from later ones,
        // and an item whose sources were all taken is skipped.
        ArrayList<String> knownUrls = new ArrayList<>();
        for (int i = 0; i < itemArray.length(); i++) {
            JSONObject obj = itemArray.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            ArrayList<MediaDetectorQualityItem> qualityItems = new ArrayList<>();
            JSONArray sources = obj.optJSONArray("sources");
            for (int j = 0; (sources != null) && (j < sources.length()); j++) {
                JSONObject source = sources.optJSONObject(j);
                // A non-object source yields a null URL and is skipped like an unusable one.
                String url = (source == null) ? null : resolveUrl(source.optString("url"), pageUrl);
                if ((url == null) || knownUrls.contains(url)) {
                    continue;
                }
                knownUrls.add(url);

                // A blank source name falls back to UrlTools' file name for the URL, or to the
                // whole URL when there is none.
                String qualityName = source.optString("name").trim();
                if (qualityName.length() == 0) {
                    String fileName = UrlTools.getFileNameFromUrl(url);
                    qualityName = (fileName != null) ? fileName : url;
                }
                qualityItems.add(new MediaDetectorQualityItem(url, qualityName));
            }
            if (qualityItems.size() == 0) {
                continue;
            }

            String name = obj.optString("name").trim();
            items.add(new MediaDetectorItem(contentTypeFromName(obj.optString("type")), qualityItems,
                    (name.length() == 0) ? null : name));
        }
        return items;
    }

    /**
     * The page's frames, each once, without the page itself.
     */
    public static ArrayList<String> parseFrames(MediaWebViewJsInfo jsInfo, String pageUrl) {
        ArrayList<String> frameUrlList = new ArrayList<>();
        JSONArray frames = jsInfo.getFrames();
        for (int i = 0; (frames != null) && (i < frames.length()); i++) {
            String url = resolveUrl(frames.optString(i), pageUrl);
            // The page URL is compared as a string, so only an identical resolved form is
            // excluded.
            if ((url != null) && !url.equals(pageUrl) && !frameUrlList.contains(url)) {
                frameUrlList.add(url);
            }
        }
        return frameUrlList;
    }

    public static String parseFrame(MediaWebViewJsInfo jsInfo, String pageUrl) {
        return resolveUrl(jsInfo.getUrl(), pageUrl);
    }

    public static String parseAjaxUrlChanged(MediaWebViewJsInfo jsInfo) {
        // With no base, only absolute http(s) URLs survive.
        return resolveUrl(jsInfo.getUrl(), null);
    }

    /**
     * Null when no module has the reported name.
     */
    public static MediaWebViewModule parseModule(MediaWebViewJsInfo jsInfo) {
        String moduleName = jsInfo.getModuleName();
        if (moduleName == null) {
            return null;
        }
        return MediaWebViewModuleFactory.moduleWithName(moduleName, jsInfo.getModuleData());
    }

    /**
     * Names the unnamed items: a single item takes the page title (a title that is just the item's
     * file name loses its extension), several items take their file names; the page's host is
     * the last resort.
     */
    public static void fixMediaItemsName(ArrayList<MediaDetectorItem> items, String pageUrl, String pageTitle) {
        // A null title is treated as empty, so later length checks need no null test.
        String title = (pageTitle == null) ? "" : pageTitle.trim();

        for (MediaDetectorItem item : items) {
            // Names that are only whitespace count as unnamed and are replaced.
            if ((item.getName() != null) && (item.getName().trim().length() != 0)) {
                continue;
            }

            String fileName = null;
            if (item.getQualityItems().size() > 0) {
                fileName = UrlTools.getFileNameFromUrl(item.getQualityItems().get(0).getUrl());
            }
            // The first quality's file name supplies the fallback. It is kept both whole
            // (fileName) and without its extension (fileTitle).
            String fileTitle = (fileName == null) ? "" : FileTools.getFileNameWithoutExtension(fileName);

            String name = fileTitle;
            // With one item, title "clip.mp4" and file "clip.mp4", the name is "clip". A title "My
            // Video" stays "My Video". With several items, each keeps its own file title.
            if ((items.size() == 1) && (title.length() != 0)) {
                name = title.equals(fileName) ? fileTitle : title;
            }
            // Several items with no file name fall back to the page title.
            if (name.length() == 0) {
                name = title;
            }
            // Both calls go to UrlTools, and its null result leaves the name empty.
            if ((name.length() == 0) && (UrlTools.getShortHostName(pageUrl) != null)) {
                name = UrlTools.getShortHostName(pageUrl);
            }
            item.setName(name);
        }
    }

    private static MediaDetectorItem.ContentType contentTypeFromName(String type) {
        // optString gives "" for a missing type, so the switch never sees null, and unknown
        // strings map to UNKNOWN.
        switch (type) {
            case "media":
                return MediaDetectorItem.ContentType.MEDIA;
            case "image":
                return MediaDetectorItem.ContentType.IMAGE;
            case "link":
                return MediaDetectorItem.ContentType.LINK;
            case "playlist":
                return MediaDetectorItem.ContentType.PLAYLIST;
            default:
                return MediaDetectorItem.ContentType.UNKNOWN;
        }
    }

    /**
     * The absolute http(s) form of url, or null (empty, blob:, data:, javascript: ...).
     */
    private static String resolveUrl(String url, String baseUrl) {
        if ((url == null) || (url.trim().length() == 0)) {
            return null;
        }
        URL base = null;
        try {
            // A null or non-URL base throws here, leaving base null.
            base = new URL(baseUrl);
        } catch (MalformedURLException e) {
            // no base (null, about:blank): only absolute URLs resolve
        }
        try {
            URL resolved = new URL(base, url.trim());
            String protocol = resolved.getProtocol();
            if (protocol.equals("http") || protocol.equals("https")) {
                return resolved.toString();
            }
        } catch (MalformedURLException e) {
            // not a URL this app can load
        }
        return null;
    }
}
