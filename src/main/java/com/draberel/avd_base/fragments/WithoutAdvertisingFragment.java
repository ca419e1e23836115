/*
 * Shows a single button that opens the store page for the app id in PAID_APP_ID through
 * MarketTools.
 */
package com.draberel.avd_base.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draberel.android_tools.MarketTools;
import com.draberel.avd_base.R;

public class WithoutAdvertisingFragment extends Fragment
{
    /**
     * Passed unchanged to MarketTools as the id of the app whose store page is opened.
     */
    private final static String PAID_APP_ID = "YOUR_PAID_APP_ID";

    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_without_advertising, container, false);

        // The layout must contain buttonDownloadPaidApp, since the result of findViewById is used
        // without a null check.
        rootView.findViewById(R.id.buttonDownloadPaidApp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                downloadClicked();
            }
        });

        return  rootView;
    }

    // Actions ------------------------------------------------------------
    private void downloadClicked()
    {
        // Does nothing when no activity was captured in onCreateView.
        if (this.activity != null)
        {
            MarketTools.openAppPageInPlayStore(this.activity, PAID_APP_ID);
        }
    }
}
