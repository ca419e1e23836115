/*
 * Lists the download manager's tasks and refreshes the list once a second while the fragment is
 * started. onStart schedules a Timer whose background task posts a redraw to the UI thread through
 * uiHandler, and onStop cancels that Timer. A tap opens the task's history item from the remote
 * source or the local file, depending on the task state. A long press offers a per-state action
 * plus delete, and clear() deletes all tasks after confirmation. The list view and the empty text
 * swap visibility according to the manager's task count.
 */
package com.draberel.avd_base.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draberel.avd_base.R;
import com.draberel.avd_base.adapters.DownloadsAdapter;
import com.draberel.avd_base.common.Analytics;
import com.draberel.avd_base.logic.media_item_history.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadsFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
    /**
     * Refresh period in milliseconds: with 1000, progress rows are redrawn about once per second.
     */
    private static final long UPDATE_TIMER_INTERVAL = 1000;

    private Activity activity;

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so this field is replaced on each
     * onStart rather than reused.
     */
    private Timer updateTimer;
    /**
     * Bound to the thread that runs onCreateView, which is the UI thread; the timer's thread posts
     * through it so that every view call runs on that thread.
     */
    private Handler uiHandler;

    // UI ------------------------------------------------------
    private View emptyTextView;

    private ListView listView;
    private DownloadsAdapter adapter;

    // Lifecycle -----------------------------------------------
    public DownloadsFragment()
    {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.activity = getActivity();
        this.uiHandler = new Handler();

        View rootView = inflater.inflate(R.layout.fragment_downloads, container, false);

        this.emptyTextView = rootView.findViewById(R.id.downloadsEmptyTextView);

        this.listView = (ListView) rootView.findViewById(R.id.downloadsListView);

        this.adapter = new DownloadsAdapter(this.activity);
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemLongClickListener(this);
        this.listView.setOnItemClickListener(this);

        // Sets the starting state before the first timer tick, so an empty manager shows the empty
        // text at once.
        this.updateViewVisibility();

        return  rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Update timer
        this.updateTimer = new Timer();
        // A delay of 0 makes the first refresh run immediately, and later refreshes follow every
        // UPDATE_TIMER_INTERVAL milliseconds.
        this.updateTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // TimerTask.run executes on the Timer's own thread, and views may only be touched
                // on the UI thread, so the work is posted instead of run here.
                uiHandler.post(new Runnable() {
                    public void run(){
                        // invalidateViews redraws the visible rows so they re-read progress from
                        // the adapter; it does not tell the adapter that the row count changed.
                        if (listView != null)
                            listView.invalidateViews();

                        updateViewVisibility();
                    }
                });
            }
        }, 0,UPDATE_TIMER_INTERVAL);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // onStart makes a new timer.
        this.updateTimer.cancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        // The list position is passed straight to the manager as a task index, so the adapter's
        // rows must follow the manager's task order.
        DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(position);

        // A task whose history item is not yet set has nothing to open, so the tap is ignored.
        if (task.getHistoryItem() == null)
        {
            // Not ready
            return;
        }

        // The event is logged before the state check, so it is recorded even when the state leads
        // to no action.
        Analytics.logEvent("Downloading task: play");

        ActionHistoryItem action = ActionHistoryItem.create(task.getHistoryItem());

        // DOWNLOADING and PAUSE open the remote source, because the local file is incomplete;
        // COMPLETE opens the local file; every other state does nothing.
        switch (task.getState())
        {
            case DOWNLOADING:
            case PAUSE:
                action.openRemote(activity);
                break;

            case COMPLETE:
                action.openLocal(activity);
                break;

            default:
                break;
        }
    }

    /**
     * Displays the menu to manage the selected item
     *
     * @param parent   list view adapter
     * @param view     pressed item (view)
     * @param position index of the pressed item
     * @param id       identifier of the pressed item
     * @return <code>true</code> if the event was handled
     * <code>false</code> otherwise
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        final DownloadTask task = DownloadManagerInstance.getInstance().getTaskAtIndex(position);

        if (task != null)
        {
            // In each menu, index 0 is the state-specific action and index 1 is delete, and the
            // dialog listener below depends on that order.
            String[] downloadMenu = {activity.getString(R.string.pause), activity.getString(R.string.delete)};
            String[] pauseMenu = {activity.getString(R.string.resume), activity.getString(R.string.delete)};
            String[] errorMenu = {activity.getString(R.string.download), activity.getString(R.string.delete)};

            String[] menu = null;

            switch (task.getState()) {
                case DOWNLOADING:
                    menu = downloadMenu;
                    break;

                case PAUSE:
                    menu = pauseMenu;
                    break;

                case ERROR:
                    menu = errorMenu;
                    break;

                default:
                    break;
            }

            // States without a menu, such as COMPLETE, still consume the long press, but no dialog
            // is shown.
            if (menu == null)
            {
                // Nothing to do
                return true;
            }

            // The dialog title is only the last component of the task's file path.
            String fileName = new File(task.getFilePath()).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(fileName);
            builder.setCancelable(true);
            builder.setItems(menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item)
                {
                    // The state is read again at click time, so a task that changed while the
                    // dialog was open gets the action for its current state; for example, a task
                    // that became COMPLETE falls to default and nothing happens.
                    if (item == 0) // Pause or Download operation
                    {
                        switch (task.getState())
                        {
                            case DOWNLOADING:
                                Analytics.logEvent("Downloading task: pause");
                                // position was captured at long-press time and is still used as
                                // the manager's task index.
                                DownloadManagerInstance.getInstance().pauseTask(position);
                                break;

                            case PAUSE:
                            case ERROR:
                                Analytics.logEvent("Downloading task: resume/download");
                                DownloadManagerInstance.getInstance().resumeTask(position);
                                break;

                            default:
                                break;
                        }
                    }
                    else if (item == 1) // Delete operation
                    {
                        Analytics.logEvent("Downloading task: delete");
                        DownloadManagerInstance.getInstance().deleteTask(position);
                    }

                    // Redraws now so the change shows without waiting up to one timer interval.
                    listView.invalidateViews();
                }
            });

            builder.show();
        }

        return true;
    }

    /**
     * Asks for confirmation and then deletes every task. The title is entry 2 of the pages array,
     * and the dialog cannot be cancelled, so the user must choose yes or no.
     */
    public void clear()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getStringArray(R.array.pages)[2]) // title
                .setMessage(activity.getString(R.string.clear_dialog))
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (DownloadManagerInstance.getInstance() != null)
                        {
                            DownloadManagerInstance.getInstance().deleteAllTasks();
                        }

                        // notifyDataSetChanged is needed because the row count changed; the
                        // list/empty visibility is corrected by the next timer tick.
                        adapter.notifyDataSetChanged();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(activity.getString(android.R.string.no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        builder.show(); // show the dialog
    }

    /**
     * The list is shown only when the manager exists and has at least one task; a null manager
     * also shows the empty text.
     */
    private void updateViewVisibility()
    {
        if (DownloadManagerInstance.getInstance() != null && DownloadManagerInstance.getInstance().getTaskCount() > 0)
        {
            this.listView.setVisibility(View.VISIBLE);
            this.emptyTextView.setVisibility(View.GONE);
        }
        else
        {
            this.listView.setVisibility(View.GONE);
            this.emptyTextView.setVisibility(View.VISIBLE);
        }
    }
}
