/*
 * Writes analytics calls to the debug log under the "Analytics" tag: init logs the package name of
 * the given Context, and logEvent logs the event text as it is.
 */
package com.draberel.avd_base.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is out of reach here: events are only written to the
 * log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Context context) {
        Log.d(TAG, "init " + context.getPackageName());
    }

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }
}
