/*
 * Asks the user for a store review on every fifth call until they accept, using a counter and a
 * flag kept in Settings.
 */
package com.draberel.avd_base.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.draberel.android_tools.MarketTools;
import com.draberel.avd_base.R;
import com.draberel.avd_base.common.Settings;

public class ReviewDialog {
    private static final int ALERT_COUNT = 5;

    public static void show(final Context context) {
        if (Settings.getInstance().getReviewAdded())
            return;

        // The counter is incremented on each call. Stored values 0 to 3 become 1 to 4 with no
        // dialog. A stored 4 reaches 5, the alert is shown and the counter is reset to 0.
        // Declining therefore brings the prompt back after five more calls.
        int count = Settings.getInstance().getDownloadMediaCount();


        boolean showAlertFlag;
        count++;
        if (count < ALERT_COUNT) {
            showAlertFlag = false;
        } else {
            showAlertFlag = true;
            count = 0;
        }

        Settings.getInstance().setDownloadMediaCount(count);

        if (!showAlertFlag)
            return;

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(context.getString(R.string.review_title));
        dlgAlert.setMessage(context.getString(R.string.review_msg));
        dlgAlert.setNegativeButton(R.string.review_no, null);
        dlgAlert.setPositiveButton(R.string.review_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting sets the review flag, so every later call returns at the first check.
                // It then opens this app's own store page, using its package name as the id.
                Settings.getInstance().setReviewAdded();
                String appId = context.getApplicationContext().getPackageName();
                MarketTools.openAppPageInPlayStore(context, appId);
            }
        });
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }
}
