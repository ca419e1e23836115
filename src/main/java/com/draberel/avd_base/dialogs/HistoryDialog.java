/*
 * Static helpers that show alerts for the download history: a plain notice that a media file was
 * deleted, and a stream-video notice that offers the MX Player page in the Play Store. The stream
 * notice is limited by a counter kept in Settings.
 */
package com.draberel.avd_base.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draberel.android_tools.MarketTools;
import com.draberel.avd_base.R;
import com.draberel.avd_base.common.Settings;

public class HistoryDialog {
    private static final int MAX_COUNT_ALERT = 3;

    public static void showNotExistsMediaFileMessage(Context context) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setMessage(context.getString(R.string.file_was_deleted));
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.setCancelable(true);
        dlgAlert.create().show();
    }

    public static void showM3u8PlayerMessage(final Context context) {
        // The counter is saved before the dialog appears, so every shown alert counts. For
        // example, a stored 0 becomes 1 and the alert shows, while a stored 3 returns at once on
        // every later call.
        int num = Settings.getInstance().getPlayDownloadedStreamVideoAlertNum();
        if (num >= MAX_COUNT_ALERT)
            return;

        Settings.getInstance().setPlayDownloadedStreamVideoAlertNum(++num);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setMessage(context.getString(R.string.play_stream_video_alert));
        dlgAlert.setNegativeButton(R.string.install_mx_player, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MarketTools.openAppPageInPlayStore(context, "com.mxtech.videoplayer.ad");
            }
        });
        dlgAlert.setPositiveButton("OK", null);
        // The dialog cannot be cancelled, so it only closes through one of its two buttons.
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }
}
