/*
 * Turns an ok.ru video id into one playable item with a choice of qualities. detect builds the
 * video page URL from the id and fetches it, and parseResponse reads the JSON player options from
 * the page and picks the player whose id contains the video id. That player's flashvars either
 * embed the metadata, which parseMetadata reads at once, or give a metadataUrl that loadMetadata
 * fetches in a second request. httpRequest holds the latest request so stop cancels whichever is
 * pending, and failures report nothing.
 */
package com.draberel.media_webbrowser.modules;

import android.text.Html;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;
import com.draberel.android_tools.HttpRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewModuleOK_RU extends MediaWebViewModule {

    private static final String VIDEO_URL_TEMPLATE = "https://ok.ru/video/%s";

    private static final String[] VIDEO_ID_PATTERN_LIST = {
        "(https?://)?(www\\.|m\\.)?ok\\.ru/video/([0-9-_]+).*",
        "(https?://)?(www\\.|m\\.)?ok\\.ru/.+discId=([0-9-_]+).*",
        "(https?://)?(www\\.|m\\.)?ok\\.ru/.+mvId=([0-9-_]+).*",
    };

    private HttpRequest httpRequest = null;
    private Delegate    delegate = null;
    private String      pageUrl;
    private String      videoId;


    public MediaWebViewModuleOK_RU(Object mediaInfo) {
        super(mediaInfo);
    }


    /**
     * Returns the id from the first pattern found anywhere in the URL, or null when none fits,
     * which lets the factory try the next site.
     */
    public static String videoIdFromURL(String url) {
        for(String pattern : VIDEO_ID_PATTERN_LIST) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(url);
            if (m.find()) {
                return m.group(m.groupCount());
            }
        }
        return null;
    }

    @Override
    public void detect(Delegate delegate) {
        this.delegate = delegate;

        if (!(getMediaInfo() instanceof String)) {
            sendNothing();
            return;
        }

        // The factory passes the extracted id here; it builds the page URL and later picks the
        // matching player.
        videoId = (String)getMediaInfo();
        pageUrl = String.format(VIDEO_URL_TEMPLATE, videoId);

        // Load document from server
        httpRequest = new HttpRequest(pageUrl);
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseResponse(response);
            }
        });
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
        return "ok.ru";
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
        if (delegate != null) {
            delegate.onReceiveNothing();
        }
    }


    //---------------------------------------------------------
    // Парсинг ответов
    //---------------------------------------------------------

    private void parseResponse(HttpRequest.HttpResponse response) {
        if(response == null) {
            sendNothing();
            return;
        }

        String html = response.getText();
        // An empty page reports nothing, just like a missing one.
        if (html == null || html.length() == 0) {
            sendNothing();
            return;
        }

        //
        // Parse text
        //

        // Player options are stored as HTML-escaped JSON in data-options attributes
        Pattern pattern = Pattern.compile("data-options=\"([^\"]+)\"");
        Matcher m = pattern.matcher(html);
        ArrayList<JSONObject> dataOptionsList = new ArrayList<>();
        while (m.find()) {
            String dataOptions = m.group(m.groupCount());
            // Entities such as &quot; are turned back into plain characters before JSON parsing.
            String json = Html.fromHtml(dataOptions).toString();
            try {
                JSONObject obj = new JSONObject(json);
                dataOptionsList.add(obj);
            } catch (JSONException e) {
                // An attribute that is not valid JSON is skipped, and later ones are still tried.
                e.printStackTrace();
            }
        }

        for(JSONObject obj : dataOptionsList) {
            try {
                // Underscores become hyphens on both sides before the containment test; for
                // example, id "123_45" becomes "123-45" and matches a playerId "pl_123_45", which
                // becomes "pl-123-45".
                String playerId = obj.getString("playerId").replace("_", "-");
                String fixedVideoId = videoId.replace("_", "-");
                if (playerId.contains(fixedVideoId)) {

                    JSONObject flashvars = obj.getJSONObject("flashvars");
                    // optString yields an empty value when metadata is absent, which sends control
                    // to the metadataUrl branch.
                    String metadata = flashvars.optString("metadata");
                    if (metadata != null && metadata.length() > 0) {
                        parseMetadata(metadata);
                        // Returning here keeps the final sendNothing from firing, since
                        // parseMetadata sends its own result.
                        return;
                    }

                    String urlStr  = flashvars.getString("metadataUrl");
                    String url = URLDecoder.decode(urlStr,"UTF-8");
                    loadMetadata(url);
                    return;
                }

            } catch (Exception e) {
                // A missing key or a decoding failure in one candidate moves on to the next player
                // options.
                e.printStackTrace();
            }
        }

        // Reached when no player matched or every matching candidate failed.
        sendNothing();
    }

    /**
     * Expects {"movie": {"title": t}, "videos": [{"name": n, "url": u}, ...]}; any missing key
     * throws and reports nothing for the whole item, not a partial list.
     */
    private void parseMetadata(String text) {
        try {
            JSONObject obj = new JSONObject(text);
            JSONObject movie = obj.getJSONObject("movie");
            JSONArray videos = obj.getJSONArray("videos");

            // Title
            String title = movie.getString("title");

            // Qualities
            ArrayList<MediaDetectorQualityItem> list = new ArrayList<>();
            for (int i=0; i<videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                String qualityName = video.getString("name");
                String qualityUrl  = video.getString("url");

                MediaDetectorQualityItem quality = new MediaDetectorQualityItem(qualityUrl, qualityName);
                list.add(quality);
            }

            // Check quality count
            if (list.size() > 0) {
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, list, title);
                item.setRestoreURL(pageUrl);
                MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(item);
                sendPlaylist(playlist);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();

        }
        // Reached on any JSON error and also when the videos array is empty.
        sendNothing();
    }

    private void loadMetadata(String url) {
        // Replaces the page request, so stop now cancels this metadata request.
        httpRequest = new HttpRequest(url);
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseMetadataResponse(response);
            }
        });
    }

    private void parseMetadataResponse(HttpRequest.HttpResponse response) {
        if(response == null) {
            sendNothing();
            return;
        }

        String text = response.getText();
        // Empty text gets no check here; new JSONObject throws on it, and parseMetadata then
        // reports nothing.
        if (text == null) {
            sendNothing();
            return;
        }

        parseMetadata(text);
    }
}
