/*
 * Static helpers that take the activity as an argument. One hides the soft keyboard using whatever
 * window token is available, and two pin or release the screen orientation. lockOrientation holds
 * until unlockOrientation hands the choice back to the system.
 */
package com.draberel.android_tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Keyboard and screen orientation helpers for an activity.
 */
public class ActivityTools {

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view supplies the window token instead, so the keyboard
        // of this window is still hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the orientation the screen has now until unlockOrientation.
     */
    public static void lockOrientation(Activity activity) {
        // Only a landscape configuration locks to landscape; portrait, square or undefined
        // configurations all lock to portrait.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void unlockOrientation(Activity activity) {
        // UNSPECIFIED lets the system choose the orientation again, which undoes either lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
