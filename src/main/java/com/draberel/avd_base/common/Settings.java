/*
 * Keeps user choices and counters in the private preferences file "settings", reached through one
 * eagerly built instance. init must run with any Context before any other method, because context
 * and preferences are null until then. Setters use apply, so a new value is visible to the next
 * getter at once and reaches disk later. The free state is read from InAppPurchase rather than
 * stored here. The download folder combines the stored save-place flag with whether a second
 * external files directory exists.
 */
package com.draberel.avd_base.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.draberel.avd_base.common.in_app_purchase.InAppPurchase;

import java.io.File;

/**
 * Singleton of the user's settings and counters, kept in SharedPreferences. init must run first.
 */
public class Settings {
    private static final String PREFERENCES_NAME = "settings";
    private static final String FIRST_START_APP_KEY = "first_start_app";
    private static final String SAVE_PLACE_INTERNAL_STORAGE_KEY = "save_place_internal_storage";
    private static final String PLAY_STREAM_VIDEO_ALERT_NUM_KEY = "play_downloaded_stream_video_alert_num";
    private static final String REVIEW_ADDED_KEY = "review_added";
    private static final String DOWNLOAD_MEDIA_COUNT_KEY = "download_media_count";

    private static Settings ourInstance = new Settings();

    private Context context;
    private SharedPreferences preferences;

    public static Settings getInstance() {
        return ourInstance;
    }

    private Settings() {
    }

    /**
     * Keeps the application context rather than the caller's, so this static singleton does not
     * hold on to an activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstStartApp() {
        // A missing key reads as true, so a fresh install reports a first start until
        // unsetFirstStartApp is called.
        return preferences.getBoolean(FIRST_START_APP_KEY, true);
    }

    public void unsetFirstStartApp() {
        preferences.edit().putBoolean(FIRST_START_APP_KEY, false).apply();
    }

    /**
     * Free until the in-app purchase is known as bought.
     */
    public boolean isFree() {
        return !InAppPurchase.getInstance().isInAppBought();
    }

    public boolean isSavePlaceInternalStorage() {
        // Defaults to true: shared storage is used until the user picks the SD card.
        return preferences.getBoolean(SAVE_PLACE_INTERNAL_STORAGE_KEY, true);
    }

    public void setSavePlaceInternalStorage(boolean internalStorage) {
        preferences.edit().putBoolean(SAVE_PLACE_INTERNAL_STORAGE_KEY, internalStorage).apply();
    }

    /**
     * True when a removable storage (SD card) is mounted beside the device's shared storage.
     */
    public boolean isSDCardExists() {
        // Entry 0 is the primary external storage. A second entry stands for a secondary volume
        // and is null while that volume is not mounted.
        File[] folders = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS);
        return folders.length > 1 && folders[1] != null;
    }

    /**
     * The Download folder of the device's shared storage, or the app's Download folder on the SD
     * card when that is chosen and mounted. Player apps can read both.
     */
    public String getDownloadFolder() {
        File folder;
        // Falls back to the public Downloads folder when the SD card was chosen but is absent. For
        // example, with the flag false and only one directory returned, the shared folder is used.
        if (isSavePlaceInternalStorage() || !isSDCardExists()) {
            folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        } else {
            folder = ContextCompat.getExternalFilesDirs(context, Environment.DIRECTORY_DOWNLOADS)[1];
        }
        return folder.getAbsolutePath();
    }

    public int getPlayDownloadedStreamVideoAlertNum() {
        // Zero until a value is stored.
        return preferences.getInt(PLAY_STREAM_VIDEO_ALERT_NUM_KEY, 0);
    }

    public void setPlayDownloadedStreamVideoAlertNum(int num) {
        preferences.edit().putInt(PLAY_STREAM_VIDEO_ALERT_NUM_KEY, num).apply();
    }

    public boolean getReviewAdded() {
        return preferences.getBoolean(REVIEW_ADDED_KEY, false);
    }

    public void setReviewAdded() {
        preferences.edit().putBoolean(REVIEW_ADDED_KEY, true).apply();
    }

    public int getDownloadMediaCount() {
        return preferences.getInt(DOWNLOAD_MEDIA_COUNT_KEY, 0);
    }

    public void setDownloadMediaCount(int count) {
        preferences.edit().putInt(DOWNLOAD_MEDIA_COUNT_KEY, count).apply();
    }
}
