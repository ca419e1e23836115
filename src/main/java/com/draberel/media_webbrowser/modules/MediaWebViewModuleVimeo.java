/*
 * Turns a Vimeo video id into one media item. detect requests the player config asynchronously and
 * parseResponse reads its progressive file list into qualities. Exactly one of the delegate's two
 * callbacks follows, unless stop cancels the request. The httpRequest, delegate and videoId fields
 * carry state from detect to the callback and to stop.
 */
package com.draberel.media_webbrowser.modules;

import com.draberel.android_tools.HttpRequest;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a Vimeo video id to a quality list from the video's player config (its progressive
 * files).
 */
public class MediaWebViewModuleVimeo extends MediaWebViewModule {

    private static final String CONFIG_URL_TEMPLATE = "https://player.vimeo.com/video/%s/config";
    private static final String VIDEO_URL_TEMPLATE = "https://vimeo.com/%s";

    // vimeo.com/ID, vimeo.com/channels/NAME/ID, vimeo.com/groups/NAME/videos/ID,
    // vimeo.com/album/NAME/video/ID, player.vimeo.com/video/ID
    private static final Pattern VIDEO_ID_PATTERN = Pattern.compile(
            "^(https?://)?(www\\.|player\\.)?vimeo\\.com/" +
            "(channels/[^/]+/|groups/[^/]+/videos/|album/[^/]+/video/|video/)?([0-9]+)([/?#].*)?$");

    /**
     * Kept so stop can cancel the request that detect started.
     */
    private HttpRequest httpRequest = null;
    private Delegate    delegate = null;
    private String      videoId;

    public MediaWebViewModuleVimeo(Object mediaInfo) {
        super(mediaInfo);
    }

    /**
     * Returns null when the URL is not a Vimeo video page or player.
     */
    public static String videoIdFromURL(String url) {
        if (url == null) {
            return null;
        }

        Matcher m = VIDEO_ID_PATTERN.matcher(url);
        if (m.matches()) {
            return m.group(4);
        }
        return null;
    }

    @Override
    public void detect(Delegate delegate) {
        this.delegate = delegate;

        // Non-String info reports nothing at once, without any request.
        if (!(getMediaInfo() instanceof String)) {
            sendNothing();
            return;
        }

        // Kept for the restore URL built when the response is parsed.
        videoId = (String)getMediaInfo();

        httpRequest = new HttpRequest(String.format(CONFIG_URL_TEMPLATE, videoId));
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseResponse(response);
            }
        });
    }

    @Override
    public void stop() {
        // A stop before detect finds no request and does nothing.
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
        return "vimeo.com";
    }

    //---------------------------------------------------------
    // Send to delegate
    //---------------------------------------------------------

    private void sendPlaylist(MediaDetectorPlaylist playlist) {
        // With no delegate, results are dropped.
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
    // Parsing
    //---------------------------------------------------------

    private void parseResponse(HttpRequest.HttpResponse response) {
        // A failed or empty response counts as nothing found.
        if (response == null || response.getText() == null) {
            sendNothing();
            return;
        }

        try {
            JSONObject config = new JSONObject(response.getText());
            // getJSONObject and getJSONArray throw if request, files or progressive is missing,
            // and the catch turns that into nothing.
            JSONArray progressive = config.getJSONObject("request").getJSONObject("files").getJSONArray("progressive");

            ArrayList<MediaDetectorQualityItem> list = new ArrayList<>();
            for (int i = 0; i < progressive.length(); i++) {
                JSONObject file = progressive.getJSONObject(i);
                // Each entry must have a url, or the whole list is abandoned. quality defaults to
                // "".
                list.add(new MediaDetectorQualityItem(file.getString("url"), file.optString("quality")));
            }

            if (list.size() > 0) {
                JSONObject video = config.optJSONObject("video");
                // Without a video object the title is "".
                String title = (video != null) ? video.optString("title") : "";
                MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, list, title);
                // The public video page is set here, so the playlist's later setRestoreURL leaves
                // it in place.
                item.setRestoreURL(String.format(VIDEO_URL_TEMPLATE, videoId));
                sendPlaylist(new MediaDetectorPlaylist(item));
                return;
            }

        } catch (JSONException e) {
            // Parse errors fall through to sendNothing.
            e.printStackTrace();
        }

        sendNothing();
    }
}
