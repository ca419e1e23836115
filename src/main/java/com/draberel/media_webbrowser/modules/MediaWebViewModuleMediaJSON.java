package com.draberel.media_webbrowser.modules;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The media list a page holds inline as JSON (its text or object), in the form the JSON playlist
 * module loads from a URL: {"playlist": [{"comment": name, "file": url}, ...]}, where an entry with
 * its own "playlist" is a folder.
 */
public class MediaWebViewModuleMediaJSON extends MediaWebViewModule {
    private Delegate        delegate = null;
    private ArrayList<MediaDetectorItem> mediaItemList;

    public MediaWebViewModuleMediaJSON(Object mediaInfo) {
        super(mediaInfo);
    }

    @Override
    public String description() {
        return "media JSON";
    }

    @Override
    public void detect(Delegate delegate) {
        this.delegate = delegate;

        if (getMediaInfo() == null) {
            sendNothing();
            return;
        }

        try {
            JSONObject obj = new JSONObject(getMediaInfo().toString());
            JSONArray playlistArray = obj.getJSONArray("playlist");

            mediaItemList = new ArrayList<>();
            parsePlaylist(playlistArray, null);
            if (mediaItemList.size() > 0) {
                sendPlaylist(new MediaDetectorPlaylist(mediaItemList));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendNothing();
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isPlaylist() {
        return false;
    }

    //---------------------------------------------------------
    // Send to delegate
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

    private void parsePlaylist(JSONArray array, String prefix) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String name = obj.optString("comment").replaceAll("<br>.*$", "");

            if (prefix != null) {
                name = prefix + " - " + name;
            }

            if (obj.has("playlist")) {
                parsePlaylist(obj.getJSONArray("playlist"), name);
            } else {
                mediaItemList.add(new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, obj.getString("file"), name));
            }
        }
    }
}
