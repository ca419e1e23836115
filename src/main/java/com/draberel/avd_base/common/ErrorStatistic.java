/*
 * Builds one GET request to the statistics server from the page URL, reason, description and
 * installed version name, with each value percent-encoded as UTF-8. It hands the request to
 * HttpRequest without waiting for it. Nothing about the result reaches the caller; only the
 * response code is logged.
 */
package com.draberel.avd_base.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.draberel.android_tools.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends an error report (page URL, reason, description, app version) to the statistics server.
 */
public class ErrorStatistic {
    private static final String TAG = "ErrorStatistic";

    /**
     * Fire and forget: the answer is only logged. Null values are sent empty.
     */
    public static void sendErrorStatistic(Context context, String url, String reason, String description) {
        // Stays empty when the package lookup fails, so the report still goes out with an empty
        // version parameter.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Parameter order is fixed. For example, reason "timeout" with a null description ends the
        // query with &reason=timeout&description=&version= followed by the version.
        String requestUrl = Config.STATISTIC_SERVER_URL + "?os=android"
                + "&url=" + encode(url)
                + "&reason=" + encode(reason)
                + "&description=" + encode(description)
                + "&version=" + encode(version);

        HttpRequest request = new HttpRequest(requestUrl);
        request.sendAsynchronously(new HttpRequest.HttpResponseEvent() {
            @Override
            public void responseDidReceive(HttpRequest.HttpResponse response) {
                Log.d(TAG, "error statistic sent: " + response.getResposeCode());
            }
        });
    }

    /**
     * Null becomes an empty parameter rather than the text "null". UTF-8 is a charset every Java
     * platform must support, so the checked exception is rethrown unchecked.
     */
    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
