/*
 * Holds fixed values used across the app. The arrays and strings are read directly as constants.
 * The icon resource and the app title come from one instance created when the class loads. The
 * title is read through the caller's Context, so it follows that Context's locale.
 */
package com.draberel.avd_base.common;

import android.content.Context;

import com.draberel.avd_base.R;

/**
 * The app's settings that do not change: icon and title for the download service, recommended
 * sites, the in-app purchase key and SKU and the statistics server.
 */
public class Config {
    /**
     * Offered by the URL field when it is empty, for the Russian locale only.
     */
    public static final String[] RECOMMENDED_SITES = new String[] {
            "https://vk.com/video",
            "https://ok.ru/video",
            "https://vimeo.com"
    };

    public static final String IN_APP_PURCHASE_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static final String IN_APP_PURCHASE_SKU = "without_advertising";

    /**
     * Receives the error reports of ErrorStatistic; the same server as the detector script update.
     */
    public static final String STATISTIC_SERVER_URL = "https://server.example/avd/error_statistic.php";

    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static Config ourInstance = new Config();

    public static Config getInstance() {
        return ourInstance;
    }

    private Config() {
    }

    public int appIconResId() {
        return R.drawable.ic_launcher;
    }

    public String appTitle(Context context) {
        return context.getString(R.string.app_name);
    }
}
