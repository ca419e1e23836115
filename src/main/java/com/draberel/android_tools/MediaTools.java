package com.draberel.android_tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a video or an image to another app.
 */
public class MediaTools {

    /**
     * Plays the video in the app with the given package; false when that app is not installed.
     */
    public static boolean playVideoWithApp(Uri uri, String packageName, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        // setPackage limits resolution to that one package, so an installed package without a
        // matching video activity also gives ActivityNotFoundException and false.
        intent.setPackage(packageName);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Lets the user choose the app that plays the video.
     */
    public static void playVideoWithOtherApp(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        // Wrapping the intent in createChooser asks the user instead of using a default app, and a
        // null title leaves the system's own title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void openImageWithOtherApp(Uri uri, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
