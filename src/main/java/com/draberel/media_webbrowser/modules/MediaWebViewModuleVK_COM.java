/*
 * Finds the qualities of a vk.com video by fetching candidate pages one after another.
 * videoIdFromURL accepts only vk.com hosts and returns one or two path candidates. detect takes
 * that list, and detectVideo fetches PAGE_URL plus the current candidate with a desktop browser
 * user agent. parseResponse cuts the vars object out of the page, and parseJson turns its urlNNN
 * keys into qualities. sendNothing is the retry point: it moves idIndex on and fetches the next
 * candidate, telling the delegate nothing only after the last one fails.
 */
package com.draberel.media_webbrowser.modules;

import android.net.Uri;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;
import com.draberel.android_tools.HttpRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MediaWebViewModuleVK_COM extends MediaWebViewModule {

    private static final String PAGE_URL = "https://vk.com/";
    private static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/49.0.2623.87 Safari/537.36";

    private HttpRequest httpRequest = null;
    private Delegate    delegate = null;
    private List<String> idList = null;
    /**
     * Position of the candidate being fetched; only detect resets it and only sendNothing advances
     * it.
     */
    private int          idIndex;

    public MediaWebViewModuleVK_COM(Object mediaInfo) {
        super(mediaInfo);
    }

    public static List<String> videoIdFromURL(String url) {
        List<String> idList = null;

        Uri uri = Uri.parse(url);

        String host = uri.getHost();
        if (host == null) {
            return null;
        }

        // Any other host returns null, so the factory finds no vk.com module.
        if (host.equals("vk.com") ||
            host.equals("www.vk.com") ||
            host.equals("m.vk.com")) {

            idList = new ArrayList<>();

            // video0000000_0000000
            String id = parseSubStringInText(url, "video-?[0-9]+_-?[0-9]+", 0);
            if (id != null) {
                idList.add(id);
                return idList;
            }

            // http://vk.com/video_ext.php?oid=0000000&id=00000
            // http://vkontakte.ru/video_ext.php?oid=0000000&id=00000
            id = parseSubStringInText(url, "video_ext\\.php\\?.+", 0);
            if (id != null) {
                idList.add(id);

                // video0000000_0000000
                String oid = parseSubStringInText(url, "[&\\?]oid=(-?[0-9]+)", 1);
                // The [&?] before id keeps the oid parameter from matching here.
                String mid = parseSubStringInText(url, "[&\\?]id=(-?[0-9]+)", 1);
                if (oid != null && mid != null) {
                    id = "video" + oid + "_" + mid;
                    idList.add(id);
                }
                return idList;
            }
        }

        // A vk.com URL that fits neither form also returns null.
        return null;
    }


    /**
     * Returns the requested group of the first match, or null when the pattern is not found.
     */
    public static String parseSubStringInText(String text, String pattern, int index) {
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);
        if (m.find()) {
            return m.group(index);
        } else {
            return null;
        }
    }

    @Override
    public void detect(Delegate delegate) {
        this.delegate = delegate;

        if (!(getMediaInfo() instanceof List)) {
            sendNothing();
            return;
        }

        idList = (List<String>) getMediaInfo();
        idIndex = 0;

        detectVideo();
    }

    @Override
    public void stop() {
        if (httpRequest != null) {
            httpRequest.cancel();
        }
    }

    @Override
    public boolean isPlaylist() {
        return false;
    }




    @Override
    public String description() {
        return "vk.com";
    }


    //---------------------------------------------------------
    // Обратная связь с фреймом
    //---------------------------------------------------------

    private void sendPlaylist(MediaDetectorPlaylist playlist) {
        if (delegate != null) {
            delegate.onReceivePlaylist(playlist);
        }
    }

    private void sendNothing() {
        if (idList != null) {
            // While candidates remain, the next one is fetched instead of reporting.
            idIndex++;
            if (idIndex < idList.size()) {
                detectVideo();
                return;
            }
        }

        if (delegate != null) {
            delegate.onReceiveNothing();
        }
    }


    //---------------------------------------------------------
    // Парсинг ответов
    //---------------------------------------------------------

    private void detectVideo() {
        if (idIndex < idList.size()) {
            String videoId = idList.get(idIndex);
            String url = PAGE_URL + videoId;

            httpRequest = new HttpRequest(url);
            httpRequest.setUserAgent(USER_AGENT);
            httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
                @Override
                public void responseDidReceive(HttpRequest.HttpResponse response) {
                    parseResponse(response);
                }
            });
        }
    }

    private void parseResponse(HttpRequest.HttpResponse response) {
        if(response == null) {
            sendNothing();
            return;
        }

        String html = response.getText();

        if(html == null) {
            sendNothing();
            return;
        }

        // Braced tokens such as {some_name} are removed first, because the capture below stops at
        // the first closing brace, and such a token inside vars would cut the object short.
        html = html.replaceAll("\\{[a-zA-Z_\\-\\.]+\\}", "");
        // Only a flat object literal after "var vars =" is captured, from its opening brace to the
        // first closing one.
        String json  = parseSubStringInText(html, "var +vars *= *(\\{[^\\}]+\\})", 1);
        if (json != null) {
            parseJson(json);
        } else {
            sendNothing();
        }
    }

    private void parseJson(String text) {
        // Escaped quotes \" become plain quotes, and three backslashes before a slash collapse to
        // the slash, turning the page's escaped text into plain JSON.
        text = text.replaceAll("\\\\\"", "\"");
        text = text.replaceAll("\\\\\\\\\\\\/", "/");

        try {
            // Checked in this order, so qualities run from 240 to 720. For example, a vars object
            // with url360 and url720 gives qualities "360" and "720", and any other url key is
            // ignored.
            String[] names = {
                "240",
                "360",
                "480",
                "720",
            };

            ArrayList<MediaDetectorQualityItem> qualityItemList = new ArrayList<>();

            JSONObject obj = new JSONObject(text);
            for (String name : names) {
                String key = "url" + name;
                if (obj.has(key)) {
                    String url = obj.getString(key);

                    MediaDetectorQualityItem qualityItem = new MediaDetectorQualityItem(url, name);
                    qualityItemList.add(qualityItem);
                }
            }

            if (qualityItemList.size() != 0) {
                // The title stays empty when md_title is missing and is URL-decoded as UTF-8 when
                // present.
                String title = "";
                if (obj.has("md_title")) {
                    title = URLDecoder.decode(obj.getString("md_title"), "UTF-8");
                }

                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, qualityItemList, title);
                MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(item);
                sendPlaylist(playlist);
                return;
            }

        } catch (Exception e) {
            // JSON and decoding errors fall through to sendNothing, which tries the next
            // candidate.
            e.printStackTrace();
        }

        sendNothing();
    }
}
