/*
 * Each call builds a new banner.
 */
package com.draberel.ads;

import android.app.Activity;

/**
 * Stand-in for the ad service's banner factory, which is out of reach here: makes a placeholder
 * banner.
 */
public class AdBannerHelper {

    public static AdBanner createBanner(Activity activity, String unitId) {
        return new AdBanner(activity, unitId);
    }
}
