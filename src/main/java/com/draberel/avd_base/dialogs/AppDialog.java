/*
 * Shows the help dialog. The help string gets its newlines turned into <br>, and its format
 * placeholder is filled with a mail link whose subject carries the installed version name. The
 * result is rendered as HTML in an AlertDialog titled with entry 3 of the pages array.
 */
package com.draberel.avd_base.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.draberel.avd_base.R;

public class AppDialog {

    /**
     * The help text of the help page, with the support mail link carrying the version name.
     */
    public static void showHelp(Activity activity) {
        // Left empty when the package lookup fails, so the subject then shows an empty version.
        String versionName = "";
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String mailSubject = String.format("Android AVDownloader (version %s)", versionName);
        String linkStr = String.format("<a href=\"mailto:%s?subject=%s\">%s</a>", "support@mail.example", mailSubject, "support@mail.example");
        // Newlines are replaced before formatting because Html.fromHtml treats plain line breaks
        // as spaces.
        String text = String.format(activity.getString(R.string.help).replace("\n", "<br>"), linkStr);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        dlgAlert.setTitle(activity.getResources().getStringArray(R.array.pages)[3]);
        dlgAlert.setMessage(Html.fromHtml(text));
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.setCancelable(true);
        AlertDialog dlg = dlgAlert.create();
        // The message view is looked up only after show, since the dialog's views exist only once
        // it has been created and shown.
        dlg.show();

        // The link opens the mail app only with this movement method.
        TextView messageView = (TextView) dlg.findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
