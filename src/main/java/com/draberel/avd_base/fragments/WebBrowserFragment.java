/*
 * Hosts a MediaWebView whose delegate is the host MainActivity's media detector dialog, and opens
 * a fixed start page. loadUrl posts valid URLs to the UI thread, and goBack steps back in the
 * browser's history and reports whether it could. Both rely on fields set in onCreateView, so they
 * must not be called before it.
 */
package com.draberel.avd_base.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.draberel.avd_base.MainActivity;
import com.draberel.avd_base.R;
import com.draberel.media_webbrowser.MediaWebView;

public class WebBrowserFragment extends Fragment
{
    private MediaWebView webBrowser;
    private Handler uiHandler;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.activity = getActivity();
        // Bound to the thread that runs onCreateView, which is the UI thread, so loadUrl can be
        // called from any thread.
        this.uiHandler = new Handler();

        View rootView = inflater.inflate(R.layout.fragment_webbrowser, container, false);

        this.webBrowser = (MediaWebView) rootView.findViewById(R.id.webbrowser);
        this.webBrowser.setDelegate(((MainActivity)this.activity).getMediaDetectorDialog());
        this.webBrowser.loadUrl("http://google.com");

        return  rootView;
    }

    public void loadUrl(final String url)
    {
        // Empty strings and strings that URLUtil does not accept are dropped without feedback.
        if (!url.isEmpty() && URLUtil.isValidUrl(url))
        {
            // This call must be performed on the UI thread
            this.uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    webBrowser.loadUrl(url);
                }
            });
        }
    }

    /**
     * Returns true only when the web view had an earlier page and went back to it; false tells the
     * caller the browser did not handle the back action.
     */
    public boolean goBack()
    {
        boolean wentBack = false;

        if (this.webBrowser.canGoBack())
        {
            this.webBrowser.goBack();
            wentBack = true;
        }

        return wentBack;
    }
}
