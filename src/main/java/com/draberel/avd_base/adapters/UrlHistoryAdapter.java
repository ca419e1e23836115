/*
 * Filterable adapter that supplies the URL field's suggestions. The Filter asks LastVisited for at
 * most MAX_SUGGESTIONS matches on Filter's worker thread. publishResults then swaps in the new
 * list on the main thread and notifies the view. getView shows the title above the URL, or only
 * the URL when there is no title, and a chosen suggestion is converted back to its URL.
 */
package com.draberel.avd_base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.draberel.avd_base.logic.url_history.Item;
import com.draberel.avd_base.logic.url_history.LastVisited;

import java.util.ArrayList;
import java.util.List;

/**
 * The URL field's suggestions: the visited pages (LastVisited) whose URL or title holds the typed
 * text, each shown as its title and URL.
 */
public class UrlHistoryAdapter extends BaseAdapter implements Filterable
{
    /**
     * The upper bound passed to LastVisited.getFilteredList for each query.
     */
    private static final int MAX_SUGGESTIONS = 10;

    private final LayoutInflater inflater;
    /**
     * Replaced, never edited, by publishResults; empty until the first filtering completes.
     */
    private List<Item> items = new ArrayList<>();
    private Filter filter;

    public UrlHistoryAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public Item getItem(int position)
    {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
        {
            view = this.inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        Item item = getItem(position);
        // A null or empty title puts the URL on the first line and leaves the second line blank.
        boolean hasTitle = item.getTitle() != null && item.getTitle().length() != 0;
        ((TextView) view.findViewById(android.R.id.text1)).setText(hasTitle ? item.getTitle() : item.getUrl());
        ((TextView) view.findViewById(android.R.id.text2)).setText(hasTitle ? item.getUrl() : "");

        return view;
    }

    @Override
    public Filter getFilter()
    {
        // One Filter is created lazily and reused for every request.
        if (this.filter == null)
        {
            this.filter = new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    // This runs on Filter's worker thread, so LastVisited is queried off the main
                    // thread. Surrounding spaces are trimmed, and a null constraint is passed on
                    // as null.
                    String prefix = (constraint == null) ? null : constraint.toString().trim();
                    List<Item> list = LastVisited.getInstance().getFilteredList(prefix, MAX_SUGGESTIONS);

                    FilterResults results = new FilterResults();
                    results.values = list;
                    results.count = list.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // Runs on the main thread and adopts the list returned by LastVisited as the
                    // backing list.
                    items = (List<Item>) results.values;
                    // With no matches, the data is invalidated so the view shows nothing;
                    // otherwise the view redraws with the new rows.
                    if (results.count > 0)
                    {
                        notifyDataSetChanged();
                    }
                    else
                    {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue)
                {
                    // The URL, not the title, goes into the text field when a suggestion is
                    // chosen.
                    return ((Item) resultValue).getUrl();
                }
            };
        }
        return this.filter;
    }
}
