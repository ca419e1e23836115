/*
 * Chooses a site module for a URL by asking the Vimeo, ok.ru and vk.com parsers in that order; the
 * first that extracts an id gets a module built from it, and null means no site matched.
 * moduleWithName instead maps a module name to a module built from the given data, with null for
 * unknown names.
 */
package com.draberel.media_webbrowser.modules;

import java.util.List;

public class MediaWebViewModuleFactory {
    public static MediaWebViewModule moduleWithURL(String url) {
        MediaWebViewModule module = null;

        String videoId = MediaWebViewModuleVimeo.videoIdFromURL(url);
        if (videoId != null) {
            module = new MediaWebViewModuleVimeo(videoId);
            return module;
        }

        videoId = MediaWebViewModuleOK_RU.videoIdFromURL(url);
        if (videoId != null) {
            module = new MediaWebViewModuleOK_RU(videoId);
            return module;
        }

        List<String> idList = MediaWebViewModuleVK_COM.videoIdFromURL(url);
        if (idList != null) {
            module = new MediaWebViewModuleVK_COM(idList);
            return module;
        }

        return module;
    }

    public static MediaWebViewModule moduleWithName(String moduleName, Object data) {
        MediaWebViewModule module = null;

        switch (moduleName) {
            case "mediaJSON":
                module = new MediaWebViewModuleMediaJSON(data);
                break;

            case "JsonPlaylist":
                module = new MediaWebViewModuleJsonPlaylist(data);
                break;
        }

        return module;
    }
}
