/*
 * Inflates the help screen and fills its text view with the help string. A mailto link is
 * substituted into that string, and the link's subject carries the app's version name. Links in
 * the resulting HTML are made tappable.
 */
package com.draberel.avd_base.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draberel.avd_base.R;

public class HelpFragment extends Fragment
{
    private Activity activity;

    public  HelpFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        setSupportText(rootView);

        return  rootView;
    }

    private void setSupportText(View rootView)
    {
        TextView supportTextView = (TextView)rootView.findViewById(R.id.helpTextView);

        // If the text view is missing from the layout or no activity was captured, the layout's
        // own text is left unchanged.
        if (supportTextView != null && this.activity != null)
        {
            try
            {
                // When the package lookup throws NameNotFoundException, the catch below prints the
                // trace and the text is not set.
                String versionName = this.activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                String mailSubject = String.format("Android AVDownloader (version %s)", versionName);
                String linkStr = String.format("<a href=\"mailto:%s?subject=%s\">%s</a>", "support@mail.example", mailSubject, "support@mail.example");

                // The help string is a format template with one %s for the link; newlines become
                // <br> because Html.fromHtml treats plain line breaks as spaces.
                String template = activity.getString(R.string.help).replace("\n", "<br>");
                String text = String.format(template, linkStr);

                // Without LinkMovementMethod the anchor would show as styled text that cannot be
                // tapped.
                supportTextView.setMovementMethod(LinkMovementMethod.getInstance());
                supportTextView.setText(Html.fromHtml(text));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }
}
