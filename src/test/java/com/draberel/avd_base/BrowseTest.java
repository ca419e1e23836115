/*
 * Drives MainActivity under Robolectric to check the URL bar, Back, and addresses handed in by
 * other apps. Typed text is submitted with the Go action, and the WebView shadow's last loaded URL
 * is polled until it matches. webView and waitForLoad are package-level, so other tests in the
 * package can reuse them. Each test starts its own activity through StartApp.
 */
package com.draberel.avd_base;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;

import com.draberel.TestWeb;
import com.draberel.avd_base.logic.url_history.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import static com.draberel.avd_base.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The URL bar, its suggestions, Back, and links handed over by other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
    static WebView webView(MainActivity activity)
    {
        return (WebView) activity.findViewById(R.id.webbrowser);
    }

    static void waitForLoad(MainActivity activity, String url) throws InterruptedException
    {
        // Polls rather than checking once, because the load can happen after the action returns;
        // only the latest loaded URL is compared, so a later load replaces an earlier match.
        waitFor(() -> url.equals(shadowOf(webView(activity)).getLastLoadedUrl()));
    }

    private static void type(AutoCompleteTextView urlField, String text)
    {
        // Focus is requested before the text is set, as when a user types into the field.
        urlField.requestFocus();
        urlField.setText(text);
    }

    @Test
    public void urlBarLoadsAddressesSearchesWordsSuggestsVisitedPagesAndGoesBack() throws Exception
    {
        MainActivity activity = StartApp.start(null).get();
        WebView webView = webView(activity);
        AutoCompleteTextView urlField = (AutoCompleteTextView) activity.findViewById(R.id.editTextUrl);

        String page = TestWeb.url("/video-page.html");
        type(urlField, page);
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForLoad(activity, page);
        // The shadow WebView does not report finished pages by itself, so the finish is signalled
        // by hand before the page is looked for among the suggestions.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

        // Words with spaces are not taken as an address: they become a search query with each
        // space encoded as +.
        type(urlField, "funny cat videos");
        urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForLoad(activity, "https://www.google.com/search?q=funny+cat+videos");

        type(urlField, "video-page");
        // Suggestions may arrive after the text is set, so the adapter is polled; "video-page" is
        // only part of the visited address.
        waitFor(() -> urlField.getAdapter().getCount() > 0);
        assertEquals(page, ((Item) urlField.getAdapter().getItem(0)).getUrl());

        // With two history entries the WebView can go back, so Back must call goBack once and must
        // not finish the activity.
        shadowOf(webView).pushEntryToHistory(page);
        shadowOf(webView).pushEntryToHistory("https://www.google.com/search?q=funny+cat+videos");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedTextAndViewedLinksOpenAndLocalStreamWantsMxPlayer() throws Exception
    {
        String shared = TestWeb.url("/shared.html");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared);
        waitForLoad(StartApp.start(send).get(), shared);

        String viewed = TestWeb.url("/viewed.html");
        waitForLoad(StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse(viewed))).get(), viewed);

        // No MX Player installed: starting it fails as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A local playlist opened from another app is handed to an external player; with no
        // activity to take it, the alert must show the not-found message.
        MainActivity activity = StartApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/show.m3u8"))).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.mx_player_not_found), shadowOf(dialog).getMessage().toString());
    }
}
