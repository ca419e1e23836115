/*
 * Runs downloads end to end through MainActivity, checking the downloads list rows, the files
 * written and the service's notifications. Tasks are added through the same call the download
 * dialog's OK uses. A loopback HTTP server started per test serves a fixed body and can stall
 * halfway. The latch release is shared by the server's handler threads and stopServer, so every
 * stalled reply ends with the test. server stays null unless stallingUrl was called, and
 * stopServer checks for that.
 */
package com.draberel.avd_base;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.TestWeb;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.draberel.avd_base.StartApp.waitFor;
import static com.draberel.download_manager.tasks.DownloadTask.State.COMPLETE;
import static com.draberel.download_manager.tasks.DownloadTask.State.ERROR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads page and the download service, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsPageTest
{
    /**
     * 100000 bytes, filled by stallingUrl; a stalled reply stops at half of it, 50000 bytes, which
     * the rows show as 50.00 kB and 50%.
     */
    private static final byte[] BODY = new byte[100000];
    /**
     * Counted down only in stopServer; until then, any plain request without a Range header holds
     * its connection open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Serves BODY: a Range request at once, any other only its first half until released. */
    private String stallingUrl() throws IOException
    {
        // A fixed seed gives the same bytes on every run, so the written file can be compared byte
        // for byte with BODY.
        new java.util.Random(5).nextBytes(BODY);
        // Port 0 lets the system pick a free port, read back below for the URL. The cached pool
        // lets a stalled exchange and a later Range request run at the same time.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Every non-digit is stripped, so a header of bytes=50000- gives 50000, and the reply
            // is 206 with 100000 - 50000 = 50000 bytes.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Without Range the full 100000 bytes are announced but only the first 50000 are
            // written, so the client keeps waiting for the rest.
            exchange.sendResponseHeaders(range == null ? 200 : 206, BODY.length - from);
            exchange.getResponseBody().write(BODY, from, range == null ? BODY.length / 2 : BODY.length - from);
            exchange.getResponseBody().flush();
            try
            {
                // A plain request waits for release for up to 60 seconds; a Range request waits
                // zero seconds, so a resumed download finishes at once.
                release.await(range == null ? 60 : 0, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            exchange.close();
        });
        server.start();
        // The handler answers every path alike; the path only gives the download a name ending in
        // .mp4.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
    }

    @Before
    public void startApp()
    {
        controller = StartApp.start(null);
        activity = controller.get();
    }

    @After
    public void stopServer()
    {
        // Released before the server stops, so stalled handler threads close their exchanges
        // instead of waiting out their 60 seconds.
        release.countDown();
        if (server != null)
        {
            server.stop(0);
        }
    }

    /** What the download dialog's OK does: the task is added and the downloads page shows. */
    private DownloadTask download(String url, String name)
    {
        MediaDetectorItem item = new MediaDetectorItem(MediaDetectorItem.ContentType.MEDIA, url, name);
        item.setRestoreURL("https://site.example/" + name);
        // The new task is taken to be the last one in the manager, so this helper must not run
        // while other tasks are being added.
        activity.mediaDetectorDialogDownloadFile(item, 0, file(name).getPath());
        DownloadManagerInstance manager = DownloadManagerInstance.getInstance();
        return manager.getTaskAtIndex(manager.getTaskCount() - 1);
    }

    private static File file(String name)
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** Whether the latest dialog shows the message. */
    private boolean shows(int message)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, so a message that was shown and then replaced by a
        // newer dialog reads as not shown.
        return dialog.isShowing() && activity.getString(message).equals(shadowOf(dialog).getMessage().toString());
    }

    private ListView list()
    {
        return activity.findViewById(R.id.downloadsListView);
    }

    /** The row's state line and its progress bar's percent. */
    private String row(int position)
    {
        // A fresh row view is built from the adapter, so its text reflects the task when this is
        // called, without a layout pass.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(R.id.downloadItemStateTextView)).getText() + " "
                + ((ProgressBar) row.findViewById(R.id.downloadItemProgressBar)).getProgress() + "%";
    }

    private void longTap(int position, String menu, int entry)
    {
        // The listener is called directly with a null view; only the position picks the task.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entries are compared as their printed list, e.g. [Pause, Delete], which also checks
        // their order.
        assertEquals(menu, Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(entry);
    }

    /** The URI tapping the row hands to a player. */
    private Uri tap(int position)
    {
        list().performItemClick(null, position, position);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent carries the player's intent in EXTRA_INTENT; its data is the URI
        // handed over for playback.
        return ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
    }

    private static Set<Thread> timers()
    {
        // java.util.Timer names its threads Timer-N, so these are the running timers; comparing
        // sets before and after finds the one the page starts.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void downloadShowsProgressPausesResumesPlaysAndDeletes() throws Exception
    {
        // Timers that exist before the page opens are remembered, so only the page's own refresh
        // timer is counted below.
        Set<Thread> others = timers();
        String url = stallingUrl();
        DownloadTask task = download(url, "clip.mp4");
        assertEquals("Downloads", ((TextView) activity.findViewById(R.id.pageTitle)).getText().toString());
        // The stalled server has sent exactly 50000 bytes, so the task stays at 50% until it is
        // resumed.
        waitFor(() -> task.getDownloadedSize() == BODY.length / 2);
        waitFor(() -> list().isShown());
        assertEquals("Downloading  50.00 kB 50%", row(0));
        // While the download is unfinished, a tap plays the remote URL; once it is complete, a tap
        // plays the local file.
        assertEquals(Uri.parse(url), tap(0));

        // Pause first; Resume must then complete the download, which this server only allows
        // quickly for a Range request.
        longTap(0, "[Pause, Delete]", 0);
        assertEquals("Paused  50.00 kB 50%", row(0));
        longTap(0, "[Resume, Delete]", 0);
        waitFor(() -> task.getState() == COMPLETE);
        assertEquals("Complete  100 kB 100%", row(0));
        assertArrayEquals(BODY, Files.readAllBytes(file("clip.mp4").toPath()));
        assertEquals(Uri.fromFile(file("clip.mp4")), tap(0));

        DownloadTask other = download(url, "other.mp4");
        waitFor(() -> other.getDownloadedSize() > 0);
        // Entry 1 is Delete: the unfinished task and its partial file both go, and only clip.mp4's
        // task remains.
        longTap(1, "[Pause, Delete]", 1);
        assertFalse(file("other.mp4").exists());
        assertEquals(1, DownloadManagerInstance.getInstance().getTaskCount());

        shadowOf(activity).clickMenuItem(R.id.action_clear_downloads);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.downloadsEmptyTextView).isShown());
        assertEquals(0, DownloadManagerInstance.getInstance().getTaskCount());
        // Clearing the list removes only the tasks; the finished file stays on disk.
        assertTrue(file("clip.mp4").exists());

        // Left for another app, the page stops refreshing.
        Set<Thread> refresh = timers();
        // With the earlier timers removed, exactly one remains, the page's refresh timer, and it
        // must end once the activity is paused and stopped.
        refresh.removeAll(others);
        assertEquals(1, refresh.size());
        controller.pause().stop();
        waitFor(() -> Collections.disjoint(timers(), refresh));
    }

    @Test
    public void streamEndsAsFolderOfSegmentsAndNoticeShowsThreeTimes() throws Exception
    {
        // A two-segment playlist; each download must end as a folder holding 0.ts, 1.ts and a
        // rewritten video.m3u8.
        TestWeb.put("local", "/hls/index.m3u8", "#EXTM3U\n#EXTINF:2,\none.ts\n#EXTINF:2,\ntwo.ts\n");
        TestWeb.put("local", "/hls/one.ts", "first");
        TestWeb.put("local", "/hls/two.ts", "second");
        for (int i = 0; i < 4; i++)
        {
            DownloadTask task = download(TestWeb.url("/hls/index.m3u8"), "stream" + i);
            // The stream notice shows for the first three downloads only, so at i = 3 it must not
            // be showing.
            assertEquals(i < 3, shows(R.string.play_stream_video_alert));
            // Dismissed every round, so a dialog left from an earlier round cannot read as showing
            // in the next one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            waitFor(() -> task.getState() == COMPLETE);
        }
        List<String> files = Arrays.asList(file("stream3").list());
        // File.list gives no fixed order, so the names are sorted before they are compared.
        files.sort(null);
        assertEquals("[0.ts, 1.ts, video.m3u8]", files.toString());
        // The rewritten playlist points at the local segment names and ends with the second one,
        // 1.ts.
        assertTrue(new String(Files.readAllBytes(new File(file("stream3"), "video.m3u8").toPath())).endsWith("\n1.ts\n"));
    }

    @Test
    public void serviceNotifiesRecordsHistoryPromptsReviewAndReportsErrors() throws Exception
    {
        DownloadTask stalled = download(stallingUrl(), "slow.mp4");
        waitFor(() -> stalled.getDownloadedSize() > 0);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The first notification belongs to the running download; its tap intent must reopen
        // MainActivity with the service flag set.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_launcher, shown.getSmallIcon().getResId());
        Intent reopen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY", false));
        // Deleting the only task must also remove its notification.
        DownloadManagerInstance.getInstance().deleteTask(0);
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());

        // Opens the drawer; position 1 is History, whose list is counted below.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        TestWeb.put("local", "/song.mp3", "la la");
        for (int i = 1; i <= 5; i++)
        {
            // Copied into a final local because the lambda below cannot capture the changing loop
            // variable.
            int count = i;
            download(TestWeb.url("/song.mp3"), "song" + i + ".mp3");
            waitFor(() -> ((ListView) activity.findViewById(R.id.historyListView)).getAdapter().getCount() == count);
            // Every finished download adds one history row, and the review prompt must show only
            // after the fifth.
            assertEquals(i == 5, shows(R.string.review_msg));
        }

        // A 404 must end the task in ERROR and send an error report naming the reason and the HTTP
        // status, with spaces encoded as +.
        DownloadTask missing = download(TestWeb.url("/missing.mp4"), "missing.mp4");
        waitFor(() -> missing.getState() == ERROR);
        waitFor(() -> TestWeb.requests().stream().anyMatch(request -> request.startsWith("GET server.example/avd/error_statistic.php")
                && request.contains("reason=start+download+error") && request.contains("HTTP+404")));
    }
}
