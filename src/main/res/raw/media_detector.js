/*
 * Media detector: JsHelper injects it once into every page the browser shows. It defines
 * com_draberel_detector and reports through the app's "Android" interface:
 *   Android.jsDidLoad(url, title)        once, when injected;
 *   Android.didDetectInfo(cmd, info)     cmd: media, frame, module, nothing, ajax_url_changed;
 *                                        info: JSON text read by MediaWebViewJsInfo.
 * Keep this file plain ASCII: JsHelper hands it over in base64 and window.atob decodes bytes.
 */
(function () {
    // The same formats as media_webbrowser.Config (mediaFormats, playlistFormats).
    var MEDIA_FORMATS = [
        "mp4", "m3u8", "avi", "flv", "mov", "qt", "3g2", "3gp", "3gpp",
        "m4v", "mpg", "mts", "mkv", "wmv",
        "mp3", "m4a", "caf", "wav", "aif", "aiff", "aac", "au", "ape", "flac", "wma"
    ];
    var PLAYLIST_FORMATS = ["m3u"];

    function report(cmd, info) {
        Android.didDetectInfo(cmd, JSON.stringify(info));
    }

    // The absolute http(s) form of url, or null (blob:, data:, javascript:, about: ...).
    function usableUrl(url) {
        if (!url) {
            return null;
        }
        try {
            var absolute = new URL(url, document.baseURI).href;
            return /^https?:/i.test(absolute) ? absolute : null;
        } catch (e) {
            return null;
        }
    }

    function extension(url) {
        var path = url.split("#")[0].split("?")[0];
        var fileName = path.substring(path.lastIndexOf("/") + 1);
        var dot = fileName.lastIndexOf(".");
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    function addSource(sources, url, name) {
        url = usableUrl(url);
        if (!url) {
            return;
        }
        for (var i = 0; i < sources.length; i++) {
            if (sources[i].url == url) {
                return;
            }
        }
        sources.push({ url: url, name: name || "" });
    }

    // A video or audio element with its src and <source> children; null when none can be loaded.
    function mediaElementItem(element) {
        var sources = [];
        var children = element.getElementsByTagName("source");
        for (var i = 0; i < children.length; i++) {
            var source = children[i];
            addSource(sources, source.getAttribute("src") ? source.src : null,
                source.getAttribute("label") || source.getAttribute("res") ||
                source.getAttribute("size") || source.getAttribute("title"));
        }
        addSource(sources, element.getAttribute("src") ? element.src : null, "");
        addSource(sources, element.currentSrc, "");
        if (sources.length == 0) {
            return null;
        }
        return { type: "media", name: element.title || "", sources: sources };
    }

    // A link to a media file or playlist; with anyLink, any other link too (as a link item).
    function linkItem(link, anyLink) {
        var url = usableUrl(link.href);
        if (!url) {
            return null;
        }
        var name = link.title || (link.textContent || "").trim();
        var ext = extension(url);
        if (MEDIA_FORMATS.indexOf(ext) >= 0) {
            return { type: "media", name: name, sources: [{ url: url, name: "" }] };
        }
        if (PLAYLIST_FORMATS.indexOf(ext) >= 0) {
            return { type: "playlist", name: name, sources: [{ url: url, name: "" }] };
        }
        if (anyLink) {
            return { type: "link", name: name, sources: [{ url: url, name: "" }] };
        }
        return null;
    }

    function imageItem(image) {
        var url = usableUrl(image.currentSrc || image.src);
        if (!url) {
            return null;
        }
        return { type: "image", name: image.alt || image.title || "", sources: [{ url: url, name: "" }] };
    }

    function findItems() {
        var items = [];
        var elements = document.querySelectorAll("video, audio");
        for (var i = 0; i < elements.length; i++) {
            var item = mediaElementItem(elements[i]);
            if (item) {
                items.push(item);
            }
        }
        var links = document.querySelectorAll("a[href]");
        for (var j = 0; j < links.length; j++) {
            var link = linkItem(links[j], false);
            if (link) {
                items.push(link);
            }
        }
        return items;
    }

    function findFrames() {
        var frames = [];
        var elements = document.querySelectorAll("iframe[src], frame[src]");
        for (var i = 0; i < elements.length; i++) {
            var url = usableUrl(elements[i].src);
            if (url && frames.indexOf(url) < 0) {
                frames.push(url);
            }
        }
        return frames;
    }

    // A player's flashvars "pl": inline JSON (mediaJSON) or the URL of a JSON playlist.
    function findModule() {
        var flashvarsList = [];
        var params = document.querySelectorAll("object param");
        for (var i = 0; i < params.length; i++) {
            if ((params[i].getAttribute("name") || "").toLowerCase() == "flashvars") {
                flashvarsList.push(params[i].getAttribute("value") || "");
            }
        }
        var embeds = document.querySelectorAll("embed[flashvars]");
        for (var j = 0; j < embeds.length; j++) {
            flashvarsList.push(embeds[j].getAttribute("flashvars"));
        }

        for (var k = 0; k < flashvarsList.length; k++) {
            var pairs = flashvarsList[k].split("&");
            for (var n = 0; n < pairs.length; n++) {
                var eq = pairs[n].indexOf("=");
                if (eq < 0 || pairs[n].substring(0, eq) != "pl") {
                    continue;
                }
                var value = pairs[n].substring(eq + 1);
                try {
                    value = decodeURIComponent(value).trim();
                } catch (e) {
                    value = value.trim();
                }
                if (value.charAt(0) == "{") {
                    return { module: "mediaJSON", data: value };
                }
                var url = usableUrl(value);
                if (url) {
                    return { module: "JsonPlaylist", data: url };
                }
            }
        }
        return null;
    }

    // What lies under the point (x, y) in the web view's pixels.
    function itemAtPoint(x, y) {
        var ratio = window.devicePixelRatio || 1;
        var viewport = window.visualViewport;
        var left = x / ratio;
        var top = y / ratio;
        if (viewport) {
            left = left / viewport.scale + viewport.offsetLeft;
            top = top / viewport.scale + viewport.offsetTop;
        }

        var elements = document.elementsFromPoint ? document.elementsFromPoint(left, top)
            : [document.elementFromPoint(left, top)];
        for (var i = 0; i < elements.length; i++) {
            for (var element = elements[i]; element && element.tagName; element = element.parentElement) {
                var tag = element.tagName.toLowerCase();
                var found = null;
                if (tag == "video" || tag == "audio") {
                    found = { cmd: "media", item: mediaElementItem(element) };
                } else if (tag == "iframe" || tag == "frame") {
                    found = { cmd: "frame", url: usableUrl(element.src) };
                } else if (tag == "a" && element.getAttribute("href")) {
                    found = { cmd: "media", item: linkItem(element, true) };
                } else if (tag == "img") {
                    found = { cmd: "media", item: imageItem(element) };
                }
                if (found && (found.item || found.url)) {
                    return found;
                }
            }
        }
        return null;
    }

    // Pages that change their address by script (history API) are searched again.
    var lastUrl = location.href.split("#")[0];

    function checkUrlChanged() {
        var url = location.href.split("#")[0];
        if (url != lastUrl) {
            lastUrl = url;
            report("ajax_url_changed", { longTouch: false, url: location.href });
        }
    }

    function watchUrl() {
        ["pushState", "replaceState"].forEach(function (name) {
            var original = history[name];
            history[name] = function () {
                var result = original.apply(history, arguments);
                checkUrlChanged();
                return result;
            };
        });
        window.addEventListener("popstate", checkUrlChanged);
    }

    window.com_draberel_detector = {
        findMedia: function () {
            var items = findItems();
            if (items.length > 0) {
                report("media", { longTouch: false, items: items });
                return;
            }
            var module = findModule();
            if (module) {
                report("module", { longTouch: false, module: module.module, data: module.data });
                return;
            }
            report("nothing", { longTouch: false, frames: findFrames() });
        },

        stopMedia: function () {
            var elements = document.querySelectorAll("video, audio");
            for (var i = 0; i < elements.length; i++) {
                elements[i].pause();
            }
        },

        longTouch: function (x, y) {
            var found = itemAtPoint(x, y);
            if (!found) {
                report("nothing", { longTouch: true, frames: [] });
            } else if (found.cmd == "frame") {
                report("frame", { longTouch: true, url: found.url });
            } else {
                report("media", { longTouch: true, items: [found.item] });
            }
        }
    };

    watchUrl();
    Android.jsDidLoad(location.href, document.title);
})();
