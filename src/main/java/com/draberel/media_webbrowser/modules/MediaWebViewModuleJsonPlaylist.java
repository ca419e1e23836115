/*
 * Downloads a JSON playlist from the URL given as media info and reports its entries, flattened,
 * as one playlist to the module delegate. detect checks that the info is a String and sends an
 * asynchronous request. The response goes through parseResponse to parseJson, which walks nested
 * playlists recursively into mediaItemList. Missing text, bad JSON or an empty result report
 * nothing instead, and stop cancels a pending request.
 */
package com.draberel.media_webbrowser.modules;

import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.android_tools.HttpRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebViewModuleJsonPlaylist extends MediaWebViewModule {
    protected Delegate      delegate = null;
    private HttpRequest     httpRequest = null;
    private ArrayList<MediaDetectorItem> mediaItemList;

    public MediaWebViewModuleJsonPlaylist(Object mediaInfo) {
        super(mediaInfo);
    }

    @Override
    public String description() {
        return "JSON playlist";
    }

    @Override
    public void detect(Delegate delegate) {
        this.delegate = delegate;

        // Any other info reports nothing at once, without a request.
        if (!(getMediaInfo() instanceof String)) {
            sendNothing();
            return;
        }

        String playlistURL = (String)getMediaInfo();

        // Load document from server
        httpRequest = new HttpRequest(playlistURL);
        httpRequest.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                parseResponse(response);
            }
        });
    }

    @Override
    public void stop() {
        // There is nothing to cancel if detect never reached the request.
        if (httpRequest != null) {
            httpRequest.cancel();
        }
    }

    @Override
    public boolean isPlaylist() {
        return true;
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

    private void parseResponse(HttpRequest.HttpResponse response) {
        if(response == null) {
            sendNothing();
            return;
        }

        String jsonText = response.getText();
        if (jsonText == null) {
            sendNothing();
            return;
        }

        parseJson(jsonText);
    }

    /**
     * Reports the playlist of a JSON text: {"playlist": [{"comment": name, "file": url}, ...]}.
     */
    protected void parseJson(String jsonText) {
        // Raw CR and LF characters are stripped first, so a string value broken across lines still
        // parses.
        jsonText = jsonText.replaceAll("[\r\n]", "");

        try {
            JSONObject obj = new JSONObject(jsonText);
            // A missing top-level playlist key throws, which reports nothing.
            JSONArray playlistArray = obj.getJSONArray("playlist");

            // A fresh list for each parse, so items of an earlier response are not carried over.
            mediaItemList = new ArrayList<>();
            parsePlaylist(playlistArray, null);
            if (mediaItemList.size() > 0) {
                MediaDetectorPlaylist playlist = new MediaDetectorPlaylist(mediaItemList);
                sendPlaylist(playlist);
            } else {
                sendNothing();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            sendNothing();
        }
    }

    /**
     * Example: an entry with comment "Season 1" and a nested playlist holding {"comment": "Ep
     * 1<br>HD", "file": u} adds one item named "Season 1 - Ep 1" with URL u; an entry with a
     * playlist key is only a folder, and its own file is never read.
     */
    private void parsePlaylist(JSONArray array, String prefix) {
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // The first <br> and all text after it are dropped from the name.
                String name = obj.getString("comment").replaceAll("<br>.*$", "");

                if (prefix != null) {
                    name = prefix + " - " + name;
                }

                if (obj.has("playlist")) {
                    JSONArray playlist = obj.getJSONArray("playlist");
                    // The nested call catches its own errors, so a bad child entry stops only that
                    // level and this loop goes on with its siblings.
                    parsePlaylist(playlist, name);
                } else {
                    String url = obj.getString("file");
                    MediaDetectorItem mediaItem = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, url, name);
                    mediaItemList.add(mediaItem);
                }
            }
        } catch (JSONException e) {
            // The entries read so far are kept; parseJson reports them or nothing.
            e.printStackTrace();
        }
    }
}
