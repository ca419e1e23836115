/*
 * Wraps the JSON text that the detector script sends and exposes each key through an opt accessor.
 * A missing key never throws: it yields false, null or the library default.
 */
package com.draberel.media_webbrowser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the detector script reports with a command, sent as a JSON object:
 * {"longTouch": bool,
 *  "items": [{"type": "media|image|link|playlist", "name": "...", "sources": [{"url": "...", "name": "..."}]}],
 *  "frames": ["url", ...], "url": "...", "module": "name", "data": ...}
 * Each command uses only its own keys: media "items", nothing "frames", frame and
 * ajax_url_changed "url", module "module" and "data".
 */
public class MediaWebViewJsInfo {
    private JSONObject json;

    private MediaWebViewJsInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * Null when info is not a JSON object.
     */
    public static MediaWebViewJsInfo parse(String info) {
        // A null string returns null before the JSON parser is reached.
        if (info == null) {
            return null;
        }
        try {
            return new MediaWebViewJsInfo(new JSONObject(info));
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isLongTouch() {
        // A missing or non-boolean value reads as false.
        return json.optBoolean("longTouch", false);
    }

    public JSONArray getItems() {
        // Null when the key is absent or not an array, which callers test for.
        return json.optJSONArray("items");
    }

    public JSONArray getFrames() {
        return json.optJSONArray("frames");
    }

    public String getUrl() {
        // An absent key gives null, not an empty string.
        return json.optString("url", null);
    }

    public String getModuleName() {
        return json.optString("module", null);
    }

    public Object getModuleData() {
        // Any JSON value, such as an object, array, string or number, or null when absent.
        return json.opt("data");
    }
}
