/*
 * Checks the history page through MainActivity. openHistory starts the app, adds items through the
 * download manager as the app does, and opens History from the drawer; rows, tap and longTap then
 * read and drive the list. Taps hand local files or remote links to other apps, and a remote link
 * is first checked with a HEAD request and replaced by the item's restore link when it fails.
 * viewed takes the next started intent, so each call consumes it.
 */
package com.draberel.avd_base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draberel.TestWeb;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.draberel.avd_base.StartApp.waitFor;
import static com.draberel.download_manager.history.HistoryItem.ContentType.IMAGE;
import static com.draberel.download_manager.history.HistoryItem.ContentType.MEDIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The history page, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistoryPageTest
{
    /**
     * Set by openHistory, which each test calls first.
     */
    private MainActivity activity;
    private ListView list;

    /** Starts the app, adds the items as the app does, then picks History in the drawer. */
    private void openHistory(HistoryItem... items)
    {
        activity = StartApp.start(null).get();
        for (HistoryItem item : items)
        {
            // Items are added before the page opens, so the first render already lists them.
            DownloadManagerInstance.getInstance().addHistoryItem(item);
        }
        // Opens the drawer; position 1 is History.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // The list view may appear only after the page switch runs, so it is awaited.
        waitFor(() -> activity.findViewById(R.id.historyListView) != null);
        list = activity.findViewById(R.id.historyListView);
    }

    private static File file(String name) throws IOException
    {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // Three bytes, so the file exists and is not empty; calling this again with the same
            // name overwrites it.
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /** Each shown row as "name @ place". */
    private List<String> rows()
    {
        // Pending main-looper work runs first, so the rows reflect changes just made; a hidden
        // list yields no rows, which is how the empty page reads.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.historyItemNameTextView)).getText() + " @ "
                    + ((TextView) row.findViewById(R.id.historyItemPlaceTextView)).getText());
        }
        return rows;
    }

    /** The ACTION_VIEW intent handed to another app (out of a chooser if there is one), or null. */
    private static Intent viewed()
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A chooser wraps the real intent in EXTRA_INTENT; unwrapping it lets callers check the
        // same VIEW intent either way.
        if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction()))
        {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        // Null means no activity was started, which some tests expect.
        if (intent != null)
        {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
        }
        return intent;
    }

    private void tap(int position)
    {
        list.performItemClick(null, position, position);
    }

    /** Long taps the row, checks the menu and picks an entry. */
    private void longTap(int position, List<String> menu, int entry)
    {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> shown = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems())
        {
            shown.add(item.toString());
        }
        assertEquals(menu, shown);
        shadowOf(dialog).clickOnItem(entry);
    }

    private void rename(int position, List<String> menu, String name)
    {
        // Entry 1 is Rename; the dialog's view must be its EditText.
        longTap(position, menu, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work, so the new name is applied before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsItemsAndTapOpensLocalFileOrImage() throws IOException
    {
        File video = file("video.mp4");
        File photo = file("photo.jpg");
        String url = TestWeb.url("/played.mp4");
        // The third item has no local path, so its row shows the remote URL as its place.
        openHistory(new HistoryItem(video.getPath(), "Video", "https://site.example/v", "https://site.example/v.mp4", MEDIA),
                new HistoryItem(photo.getPath(), "Photo", "https://site.example/p", "https://site.example/p.jpg", IMAGE),
                new HistoryItem(null, "Played", "https://site.example/w", url, MEDIA));

        assertEquals(Arrays.asList("Video @ " + video.getPath(), "Photo @ " + photo.getPath(), "Played @ " + url), rows());
        assertEquals(View.GONE, activity.findViewById(R.id.historyEmptyTextView).getVisibility());

        tap(0);
        Intent intent = viewed();
        assertEquals(Uri.fromFile(video), intent.getData());
        // The MIME type follows the file's extension: video for .mp4, image for .jpg.
        assertTrue(intent.getType().startsWith("video/"));
        tap(1);
        intent = viewed();
        assertEquals(Uri.fromFile(photo), intent.getData());
        assertTrue(intent.getType().startsWith("image/"));
    }

    @Test
    public void tapOnFileGoneFromDiskShowsMessageAndDropsIt()
    {
        // The path does not exist, so a tap must show file_was_deleted, start nothing, and drop
        // the item.
        openHistory(new HistoryItem("/nowhere/gone.mp4", "Gone", "https://site.example/g", "https://site.example/g.mp4", MEDIA));

        tap(0);
        assertEquals(activity.getString(R.string.file_was_deleted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(viewed());
        assertEquals(Arrays.asList(), rows());
        assertTrue(activity.findViewById(R.id.historyEmptyTextView).isShown());
    }

    @Test
    public void tapOnRemoteItemChecksItAndPlaysItOrItsUpdatedLink()
    {
        TestWeb.put("local", "/live.mp4", "video");
        TestWeb.put("local", "/new.mp4", "video");
        String live = TestWeb.url("/live.mp4");
        String dead = TestWeb.url("/dead.mp4");
        String restore = TestWeb.url("/new.mp4");
        // Dead's restore link is the reachable new.mp4, while dead.mp4 has no content registered.
        openHistory(new HistoryItem(null, "Live", "https://site.example/live", live, MEDIA),
                new HistoryItem(null, "Dead", restore, dead, MEDIA));

        tap(0);
        // The HEAD check completes after the tap returns, so the started activity is awaited.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(Uri.parse(live), viewed().getData());
        assertTrue(TestWeb.requests().contains("HEAD local/live.mp4"));

        tap(1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(TestWeb.requests().contains("HEAD local/dead.mp4"));
        // The HEAD for dead.mp4 fails, so the restore link is played and also stored as the item's
        // place.
        assertEquals(Uri.parse(restore), viewed().getData());
        assertTrue(rows().get(1).endsWith(" @ " + restore));
    }

    @Test
    public void longTapOpensRenamesOnDiskAndDeletes() throws IOException
    {
        File video = file("Clip.mp4");
        List<String> menu = Arrays.asList("Play", "Rename", "Delete");
        openHistory(new HistoryItem(video.getPath(), "Clip", "https://site.example/c", "https://site.example/c.mp4", MEDIA));

        longTap(0, menu, 0);
        assertEquals(Uri.fromFile(video), viewed().getData());

        // A blank name, and a name differing only by case and spaces, both leave the item and its
        // file unchanged.
        rename(0, menu, "  ");
        rename(0, menu, " clip ");
        assertEquals(Arrays.asList("Clip @ " + video.getPath()), rows());
        assertTrue(video.exists());

        // A real rename moves the file on disk and keeps its extension.
        rename(0, menu, "Holiday");
        File renamed = new File(video.getParentFile(), "Holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(video.exists());
        assertEquals(Arrays.asList("Holiday @ " + renamed.getPath()), rows());

        // Entry 2 is Delete, which empties the list.
        longTap(0, menu, 2);
        assertEquals(Arrays.asList(), rows());
    }

    @Test
    public void longTapOnRemoteMediaUpdatesLinkAndRenames()
    {
        TestWeb.put("local", "/fresh.mp4", "video");
        String restore = TestWeb.url("/fresh.mp4");
        List<String> menu = Arrays.asList("Play", "Rename", "Delete", "Update link");
        openHistory(new HistoryItem(null, "Show", restore, TestWeb.url("/old.mp4"), MEDIA));

        // Entry 3, Update link, must replace the old link with the restore link without starting a
        // player.
        longTap(0, menu, 3);
        waitFor(() -> rows().get(0).endsWith(" @ " + restore));
        assertNull(viewed());

        rename(0, menu, "Series");
        assertTrue(rows().get(0).startsWith("Series @ "));
    }

    @Test
    public void menuClearsHistoryAfterAsking()
    {
        openHistory(new HistoryItem(null, "Played", "https://site.example/w", "https://site.example/w.mp4", MEDIA));
        Menu menu = new RoboMenu(activity);
        // The options menu built for the history page must include the clear item.
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_clear_history));

        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        // Answering no keeps the item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, rows().size());

        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        // Answering yes must empty the page, show the empty text, and clear the manager's history
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(), rows());
        assertTrue(activity.findViewById(R.id.historyEmptyTextView).isShown());
        assertTrue(DownloadManagerInstance.getInstance().getHistoryItemList().isEmpty());
    }
}
