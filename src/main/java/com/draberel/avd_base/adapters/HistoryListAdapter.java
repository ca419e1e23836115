/*
 * Adapter over a snapshot of the download history. updateData copies DownloadManagerInstance's
 * history list, and getCount, getItem and getView read only that copy. The constructor takes the
 * first snapshot. After a history change, the owner calls updateData and then notifyDataSetChanged
 * for the new rows to show.
 */
package com.draberel.avd_base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draberel.avd_base.R;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

import java.util.ArrayList;

/**
 * Lists the history items in the download manager's order. Each row shows the item's name and
 * where it is: the file path of a downloaded file, or the URL of played media.
 */
public class HistoryListAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private ArrayList<HistoryItem> items = new ArrayList<>();

    public HistoryListAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
        // Takes the first snapshot at construction, so the list is filled before any view asks for
        // rows.
        this.updateData();
    }

    /**
     * Takes a copy of the download manager's history list, so the rows change only when the
     * list is told, and an empty list while no manager is connected.
     */
    public void updateData()
    {
        DownloadManagerInstance instance = DownloadManagerInstance.getInstance();
        if (instance != null)
        {
            // Copying keeps the row count fixed between notifications even if the manager's list
            // changes meanwhile, so getCount and getItem agree with what the ListView was told.
            this.items = new ArrayList<>(instance.getHistoryItemList());
        }
        else
        {
            this.items = new ArrayList<>();
        }
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public HistoryItem getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions serve as ids, since the copy has no other key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            view = this.inflater.inflate(R.layout.history_list_item, parent, false);
        }

        HistoryItem item = this.getItem(position);
        // A null file path selects the media URL; if both are null, TextView shows empty text.
        String place = (item.getFilePath() != null ? item.getFilePath() : item.getMediaUrl());

        ((TextView) view.findViewById(R.id.historyItemNameTextView)).setText(item.getMediaName());
        ((TextView) view.findViewById(R.id.historyItemPlaceTextView)).setText(place);

        return view;
    }
}
