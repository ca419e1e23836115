/*
 * Checks the app's frame through MainActivity and the tool classes it rests on: start screen,
 * drawer, banner and one-time help dialog; the help page across recreation; the no-advertising
 * page and purchase; the exit prompt while a download runs; and the licence, HTTP, error-report
 * and URL and file-name helpers. Purchase state lives both in IabHelper's test flag and in the
 * InAppPurchase singleton, so forgetPurchase resets both after every test. Network tests use
 * TestWeb or loopback sockets.
 */
package com.draberel.avd_base;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draberel.TestWeb;
import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.HttpRequest;
import com.draberel.android_tools.StringTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.avd_base.common.Config;
import com.draberel.avd_base.common.ErrorStatistic;
import com.draberel.avd_base.common.in_app_purchase.InAppPurchase;
import com.draberel.avd_base.common.in_app_purchase.utils.IabHelper;
import com.draberel.avd_base.fragments.WebBrowserFragment;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.license_manager.LicenseCheckRequest;
import com.draberel.license_manager.LicenseManager;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.draberel.avd_base.StartApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's frame: start, help page, without advertising, exit, licence check and the tool rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest
{
    @After
    public void forgetPurchase() throws Exception
    {
        // InAppPurchase is a singleton that outlives the test's application.
        IabHelper.setPurchasedForTest(Config.IN_APP_PURCHASE_SKU, false);
        // The field is private, so it is cleared by reflection; if the field were renamed, this
        // would throw NoSuchFieldException after every test.
        Field bought = InAppPurchase.class.getDeclaredField("inAppBought");
        bought.setAccessible(true);
        bought.setBoolean(InAppPurchase.getInstance(), false);
    }

    private static ListView drawerList(MainActivity activity)
    {
        return (ListView) activity.findViewById(R.id.left_drawer);
    }

    @Test
    public void startShowsBrowserDrawerBannerAndHelpOnce()
    {
        ActivityController<MainActivity> controller = StartApp.start(null);
        MainActivity activity = controller.get();

        // The service started at launch must carry the app's title and launcher icon in its
        // intent.
        Intent service = StartApp.service.getIntent();
        assertEquals(activity.getString(R.string.app_name), service.getStringExtra("INTENT_APP_TITLE_KEY"));
        assertEquals(R.drawable.ic_launcher, service.getIntExtra("INTENT_APP_ICON_ID_KEY", 0));

        View urlField = activity.getSupportActionBar().getCustomView().findViewById(R.id.editTextUrl);
        assertTrue(urlField.isShown());
        ListView drawerList = drawerList(activity);
        // Five drawer entries, with the browser at position 0 checked; after a purchase only four
        // remain.
        assertEquals(5, drawerList.getAdapter().getCount());
        assertEquals(0, drawerList.getCheckedItemPosition());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The drawer opens by animation, so the loop advances the main looper in 16 ms frames and
        // calls computeScroll itself, failing after 5 seconds of wall time.
        long deadline = System.currentTimeMillis() + 5000;
        while (!drawer.isDrawerOpen(Gravity.LEFT))
        {
            assertTrue("drawer not open", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }

        LinearLayout banner = (LinearLayout) activity.findViewById(R.id.adBanner);
        assertTrue(banner.isShown());
        // Before any purchase the banner is shown and holds exactly one child.
        assertEquals(1, banner.getChildCount());

        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertTrue(StartApp.texts(help.getWindow().getDecorView()).contains("support@mail.example"));
        help.dismiss();

        // After a full destroy and a new start, the latest dialog is still the old one, so help is
        // shown only on the first start.
        controller.pause().stop().destroy();
        StartApp.start(null);
        assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void helpPageHasMailLinkWithVersion() throws Exception
    {
        ActivityController<MainActivity> controller = StartApp.start(null);
        // Entry 3 opens the help page before the activity is recreated.
        shadowOf(drawerList(controller.get())).performItemClick(3);
        // Turning the device makes the activity anew; the page stays.
        MainActivity activity = controller.recreate().get();
        // Runs the work posted during recreation before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Help", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        TextView help = (TextView) activity.findViewById(R.id.helpTextView);
        assertTrue(help.isShown());
        assertFalse(activity.findViewById(R.id.webbrowser).isShown());
        // Exactly one link: a mailto to support whose subject includes the installed version name.
        URLSpan[] links = ((Spanned) help.getText()).getSpans(0, help.length(), URLSpan.class);
        assertEquals(1, links.length);
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertTrue(links[0].getURL(), links[0].getURL().startsWith("mailto:support@mail.example?subject="));
        assertTrue(links[0].getURL(), links[0].getURL().contains("(version " + version + ")"));
    }

    @Test
    public void withoutAdvertisingOpensStoreAndPurchaseRemovesBannerAndPage()
    {
        ActivityController<MainActivity> controller = StartApp.start(null);
        MainActivity activity = controller.get();
        // Entry 4 is the no-advertising page, whose button opens the store.
        shadowOf(drawerList(activity)).performItemClick(4);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buttonDownloadPaidApp).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=YOUR_PAID_APP_ID", store.getDataString());

        // The purchase is made, then the app is opened again: the purchase query answers bought; on the
        // next start in the same process the purchase is already known.
        IabHelper.setPurchasedForTest(Config.IN_APP_PURCHASE_SKU, true);
        // Two restarts: the first must learn of the purchase from the query, and the second must
        // already know it. Both times the banner is gone and empty, the drawer has four entries
        // with the browser checked, and there is exactly one WebBrowserFragment.
        for (int start = 0; start < 2; start++)
        {
            controller.pause().stop().destroy();
            controller = StartApp.start(null);
            activity = controller.get();

            LinearLayout banner = (LinearLayout) activity.findViewById(R.id.adBanner);
            assertEquals(View.GONE, banner.getVisibility());
            assertEquals(0, banner.getChildCount());
            assertEquals(4, drawerList(activity).getAdapter().getCount());
            assertEquals(0, drawerList(activity).getCheckedItemPosition());
            assertEquals(1, activity.getFragmentManager().getFragments().stream()
                    .filter(fragment -> fragment instanceof WebBrowserFragment).count());
        }
    }

    @Test
    public void exitAsksFirstWhileDownloadRuns() throws Exception
    {
        MainActivity activity = StartApp.start(null).get();
        // The manager may not exist right after start, so it is awaited before a task is added.
        waitFor(() -> DownloadManagerInstance.getInstance() != null);
        // A server that never answers keeps the download running.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            // The backlog of 5 lets the connection be accepted without any reply, so the task
            // stays in the downloading state while exit is tried.
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/clip.mp4";
            activity.mediaDetectorDialogDownloadFile(new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, url),
                    0, new File(activity.getFilesDir(), "clip.mp4").getPath());
            waitFor(() -> DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0);

            shadowOf(activity).clickMenuItem(R.id.action_exit);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.exit_dialog), shadowOf(dialog).getMessage().toString());
            // Answering no must close the dialog and keep the activity running.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertFalse(activity.isFinishing());
            // Tasks are deleted before the socket closes, so the manager singleton carries no
            // running task into later tests.
            DownloadManagerInstance.getInstance().deleteAllTasks();
        }
    }

    @Test
    public void licenceCheckMapsServerAnswer()
    {
        TestWeb.requests();
        // With no answer registered for the licence path the result is UNKNOWN; an answer of false
        // gives NOT_VALID.
        assertEquals(LicenseManager.CheckStatus.UNKNOWN, LicenseCheckRequest.licenseCheck("app.id", "KEY1"));
        TestWeb.put("www.binpress.com", "/api/license/verify", "false");
        assertEquals(LicenseManager.CheckStatus.NOT_VALID, LicenseCheckRequest.licenseCheck("app.id", "KEY1"));
        // The check is a GET carrying product id, serial key and the app id as unique1.
        assertTrue(TestWeb.requests().contains(
                "GET www.binpress.com/api/license/verify?product_id=YOUR_PRODUCT_ID&serial_key=KEY1&unique1=app.id"));
    }

    @Test
    public void httpRequestAnswersOnMainLooperUnlessCancelled() throws Exception
    {
        TestWeb.put("local", "/page.txt", "hello");
        int closedPort;
        // A socket is bound and closed at once to get a port with no listener, so the third
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        String[] urls = {TestWeb.url("/page.txt"), TestWeb.url("/missing.txt"), "http://127.0.0.1:" + closedPort + "/"};
        List<String> answers = new ArrayList<>();
        HttpRequest cancelled = new HttpRequest(TestWeb.url("/page.txt?cancelled"));
        cancelled.sendAsynchronously(response -> answers.add("cancelled"));
        // Cancelled before any answer can arrive, so its callback must never run and only three
        // answers may appear.
        cancelled.cancel();
        for (String url : urls)
        {
            new HttpRequest(url).sendAsynchronously(response -> answers.add(url + " " + response.getResposeCode()
                    + " " + response.getText() + " " + (Looper.myLooper() == Looper.getMainLooper())));
        }
        waitFor(() -> answers.size() >= 3);
        // After three answers, a short wait and an idle give a late callback from the cancelled
        // request the chance to run, so the size check would catch it.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, answers.size());
        assertTrue(answers.contains(urls[0] + " 200 hello true"));
        assertTrue(answers.contains(urls[1] + " 404 null true"));
        // A 404 gives null text and a failed connection gives code -1 with null text; every answer
        // is delivered on the main looper.
        assertTrue(answers.contains(urls[2] + " -1 null true"));
    }

    @Test
    public void errorStatisticSendsEncodedReport() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ErrorStatistic.sendErrorStatistic(app, "https://site.example/a?b=1&c=2", "download error", null);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The report is a GET with the URL percent-encoded, spaces as +, an empty description for
        // null, and the installed version last.
        waitFor(() -> TestWeb.requests().contains("GET server.example/avd/error_statistic.php?os=android"
                + "&url=https%3A%2F%2Fsite.example%2Fa%3Fb%3D1%26c%3D2&reason=download+error&description=&version=" + version));
    }

    @Test
    public void urlAndFileNameRules()
    {
        // A URL with no path gives an empty extension.
        assertEquals("", UrlTools.getFileNameExtensionFromUrl("https://cdn.example.com"));
        // The extension comes from the path only and keeps its case; the query and fragment are
        // ignored.
        assertEquals("MP4", UrlTools.getFileNameExtensionFromUrl("https://x.example/v/clip.MP4?s=a.flv#t=1.5"));
        assertEquals("m3u8", UrlTools.getFileNameExtensionFromUrl("file:///sdcard/Download/video.m3u8"));
        assertNull(UrlTools.getFileNameFromUrl("https://x.example/"));
        assertEquals("youtube.com", UrlTools.getShortHostName("https://m.youtube.com/watch?v=1"));
        assertEquals("youtube.com", UrlTools.getShortHostName("http://WWW.YouTube.com/"));
        assertNull(UrlTools.getShortHostName("not a url"));
        assertEquals("cats & dogs", Uri.parse(UrlTools.getGoogleSearchUrl("cats & dogs")).getQueryParameter("q"));

        // Each of / : ? and " becomes an underscore.
        assertEquals("a_b_c_d_e", FileTools.getValidFileName("a/b:c?d\"e"));
        // Only the part after the last dot counts; a name without a dot gives an empty string.
        assertEquals("gz", FileTools.getExtensionFromFileName("clip.tar.gz"));
        assertEquals("", FileTools.getExtensionFromFileName("README"));
        assertNull(FileTools.getFileNameWithoutExtension(UrlTools.getFileNameFromUrl("https://x.example")));
        // The result is 4 characters in all, counting the ellipsis mark: 3 characters of text plus
        // the mark.
        assertEquals("abc…", StringTools.ellipsize("abcdef", 4, "…"));
    }
}
