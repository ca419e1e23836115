/*
 * Adapter over the task list that DownloadManagerInstance exposes. It reads the count and each
 * task from the singleton on every call and keeps no copy; ids are simply positions. getView fills
 * a recycled or new row from the task's name, progress and state. When no instance is connected,
 * the list shows no rows.
 */
package com.draberel.avd_base.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draberel.avd_base.R;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;

/**
 * Lists the download manager's tasks in its order, so list positions are task indexes. Each row
 * shows the name, the progress and the state with the size downloaded so far; the rows are read
 * again whenever the list redraws.
 */
public class DownloadsAdapter extends BaseAdapter
{
    private final Context context;
    private final LayoutInflater inflater;

    public DownloadsAdapter(Context context)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        DownloadManagerInstance instance = DownloadManagerInstance.getInstance();
        // Without a connected manager the list has 0 rows.
        return instance != null ? instance.getTaskCount() : 0;
    }

    @Override
    public DownloadTask getItem(int position)
    {
        DownloadManagerInstance instance = DownloadManagerInstance.getInstance();
        return instance != null ? instance.getTaskAtIndex(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // Positions are the only id, so ids do not stay with a task when tasks are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // Rows are recycled, so a non-null convertView is an earlier downloads_list_item, and
        // every field below is set again.
        if (view == null)
        {
            view = this.inflater.inflate(R.layout.downloads_list_item, parent, false);
        }

        DownloadTask task = this.getItem(position);
        if (task == null)
        {
            return view; // the list changed since it was last told
        }

        // A task without a history item shows its file name, for example
        // "/sdcard/Download/clip.mp4" shows "clip.mp4".
        String name = (task.getHistoryItem() != null ? task.getHistoryItem().getMediaName() :
                new File(task.getFilePath()).getName());
        int progress = task.getProgress();
        DownloadTask.State state = task.getState();

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgressBar);
        // A negative progress is treated as unknown. Only a downloading task then shows the moving
        // bar; other states show an empty bar.
        progressBar.setIndeterminate(progress < 0 && state == DownloadTask.State.DOWNLOADING);
        // A complete task shows a full bar even if its progress never reached 100, and a negative
        // progress shows as 0.
        progressBar.setProgress(state == DownloadTask.State.COMPLETE ? 100 : Math.max(progress, 0));

        ((TextView) view.findViewById(R.id.downloadItemNameTextView)).setText(name);
        ((TextView) view.findViewById(R.id.downloadItemStateTextView)).setText(
                stateText(state) + "  " + Formatter.formatFileSize(context, task.getDownloadedSize()));

        return view;
    }

    private String stateText(DownloadTask.State state)
    {
        // Every state not listed here shows the waiting text.
        switch (state)
        {
            case DOWNLOADING:
                return context.getString(R.string.download_state_downloading);
            case PAUSE:
                return context.getString(R.string.download_state_pause);
            case COMPLETE:
                return context.getString(R.string.download_state_complete);
            case ERROR:
                return context.getString(R.string.download_state_error);
            default:
                return context.getString(R.string.download_state_waiting);
        }
    }
}
