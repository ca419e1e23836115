package com.draberel.android_tools;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * Parts of URLs, the Google search URL for words, and a host name check by DNS lookup.
 */
public class UrlTools {

    public interface ValidHostResultEvent {
        void validHostResult(boolean isValidHost);
    }

    /**
     * The extension of the last path segment, case kept; "" when there is none. The host, the
     * query and the fragment never count.
     */
    public static String getFileNameExtensionFromUrl(String url) {
        String fileName = getFileNameFromUrl(url);
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return (dot < 0 ? "" : fileName.substring(dot + 1));
    }

    /**
     * The last path segment, null when the URL has no path.
     */
    public static String getFileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getLastPathSegment();
    }

    public static String getGoogleSearchUrl(String words) {
        try {
            // URLEncoder uses form encoding, so spaces become "+": "cat videos" gives
            // q=cat+videos. A null words throws NullPointerException.
            return "https://www.google.com/search?q=" + URLEncoder.encode(words, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host in lower case without a leading "www." or "m."; null when the URL has no host.
     */
    public static String getShortHostName(String url) {
        if (url == null) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return null;
        }
        host = host.toLowerCase();
        if (host.startsWith("www.")) {
            host = host.substring(4);
        } else if (host.startsWith("m.")) {
            host = host.substring(2);
        }
        return host;
    }

    /**
     * Looks the host up on a background thread and answers on the main looper: true when it
     * resolves.
     */
    public static void isValidHost(final String host, final ValidHostResultEvent event) {
        // The lookup runs on its own thread because InetAddress.getByName blocks on the network,
        // which the main thread may not do.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean valid;
                try {
                    // Only whether this throws matters. An IP address literal is parsed without
                    // any DNS query, so any well-formed address counts as valid.
                    InetAddress.getByName(host);
                    valid = true;
                } catch (UnknownHostException | SecurityException e) {
                    valid = false;
                }
                final boolean result = valid;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        event.validHostResult(result);
                    }
                });
            }
        }, "UrlTools.isValidHost").start();
    }
}
