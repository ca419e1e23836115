/*
 * Shows the download manager's history list and lets the user open, rename, delete or refresh the
 * link of an item. A tap and menu entry 0 both go through openItemAtPosition. Its open result
 * either removes an item whose local file is gone or hands a failed remote item to the host's
 * media detector dialog. Renaming moves the file on disk first and changes the history record only
 * after that succeeds. reload() re-reads the adapter's data and resets visibility, and clear()
 * empties the history after confirmation. The host activity must be a MainActivity, because two
 * paths cast to it.
 */
package com.draberel.avd_base.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.draberel.android_tools.FileTools;
import com.draberel.avd_base.MainActivity;
import com.draberel.avd_base.R;
import com.draberel.avd_base.adapters.HistoryListAdapter;
import com.draberel.avd_base.common.Analytics;
import com.draberel.avd_base.logic.FileOperations;
import com.draberel.avd_base.logic.media_item_history.ActionHistoryItem;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;

import java.io.File;

public class HistoryFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener
{
    private Activity activity;

    // UI -------------------------------------------------------
    private ListView listView;
    /**
     * Data is re-read only when updateData is called, which is why reload calls it before
     * notifyDataSetChanged.
     */
    private HistoryListAdapter adapter;

    private View emptyTextView;

    // Lifecycle ------------------------------------------------
    public HistoryFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.activity = getActivity();

        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        this.emptyTextView = rootView.findViewById(R.id.historyEmptyTextView);

        this.listView = (ListView) rootView.findViewById(R.id.historyListView);

        this.adapter = new HistoryListAdapter(activity);
        this.listView.setAdapter(this.adapter);

        this.listView.setOnItemLongClickListener(this);
        this.listView.setOnItemClickListener(this);

        // Sets the starting state so an empty history shows the empty text as soon as the view
        // appears.
        this.updateViewVisibility();

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * The order matters: updateData refreshes the adapter's items, notifyDataSetChanged redraws
     * from them, and updateViewVisibility then reads the manager's list size.
     */
    public void reload()
    {
        this.adapter.updateData();
        this.adapter.notifyDataSetChanged();

        this.updateViewVisibility();
    }

    public void clear()
    {
        // Show dialog ------------------------------------------------------------
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog title is entry 1 of the pages array.
        builder.setTitle(activity.getResources().getStringArray(R.array.pages)[1]) // title
                .setMessage(activity.getString(R.string.clear_dialog)) // message
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if (DownloadManagerInstance.getInstance() != null)
                        {
                            DownloadManagerInstance.getInstance().clearHistory();
                        }

                        // reload is used rather than notifyDataSetChanged alone, because the
                        // adapter must re-read the now empty history.
                        reload();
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

    private void updateViewVisibility()
    {
        // Visibility depends on the manager's history list size, not on the adapter's item count.
        if (DownloadManagerInstance.getInstance() != null && DownloadManagerInstance.getInstance().getHistoryItemList().size() > 0)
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

    private void openItemAtPosition(int position)
    {
        // The cast requires every adapter item to be a HistoryItem.
        final HistoryItem historyItem = (HistoryItem) this.listView.getItemAtPosition(position);
        final ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);

        actionHistoryItem.open(this.activity, new ActionHistoryItem.ActionHistoryItemOpenListener() {
            @Override
            public void actionHistoryItemOpenDidFinish(ActionHistoryItem.OPEN_RESULT result)
            {
                // LOCAL_FILE_NOT_FOUND removes the item from history, REMOTE_ERROR passes it to
                // the host's media detector dialog to refresh its link and play it, and any other
                // result does nothing.
                if (result == ActionHistoryItem.OPEN_RESULT.LOCAL_FILE_NOT_FOUND)
                {
                    if (DownloadManagerInstance.getInstance() != null)
                    {
                        // Remove item from history
                        DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
                    }
                }
                else if (result == ActionHistoryItem.OPEN_RESULT.REMOTE_ERROR)
                {
                    ((MainActivity)activity).getMediaDetectorDialog().updateAndPlay(historyItem);
                }
            }
        });
    }

    // MARK: - Click handlers
    /**
     * On list item click handler
     *
     * @param parent   list view adapter
     * @param view     pressed item (view)
     * @param position index of the pressed item
     * @param id       identifier of the pressed item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        // Logs the same event name as menu entry 0, so taps and menu opens are counted together.
        Analytics.logEvent("History item: open (view/play)");
        this.openItemAtPosition(position);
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
        final HistoryItem historyItem = (HistoryItem) this.listView.getItemAtPosition(position);
        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);

        String openPlayString;
        // MEDIA items get a "play" label; every other content type gets "open".
        if (historyItem.getContentType() == HistoryItem.ContentType.MEDIA)
            openPlayString = this.activity.getString(R.string.play);
        else
            openPlayString = this.activity.getString(R.string.open);

        final String[] menu;
        // The fourth entry appears only for non-local media. For example, a remote video gets 4
        // entries and a local file gets 3, so case 3 below is reachable only for remote media.
        if (!actionHistoryItem.isLocal() && actionHistoryItem.getContentType() == HistoryItem.ContentType.MEDIA)
        {
            menu = new String[]{
                    openPlayString,
                    this.activity.getString(R.string.rename),
                    this.activity.getString(R.string.delete),
                    this.activity.getString(R.string.update_link)};
        }
        else
        {
            menu = new String[]{
                    openPlayString,
                    this.activity.getString(R.string.rename),
                    this.activity.getString(R.string.delete)};
        }

        // Displays the menu to manage the selected item
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(historyItem.getMediaName());
        builder.setCancelable(true);
        builder.setItems(menu, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // The case numbers are indices into the menu array built above, so the two must
                // stay in the same order.
                switch (item)
                {
                    case 0: // Open/play operation
                        Analytics.logEvent("History item: open (view/play)");
                        openItemAtPosition(position);
                        break;

                    case 1: // Rename
                        Analytics.logEvent("History item: rename");
                        showRenameDialog(historyItem);
                        break;

                    case 2: // Delete
                        Analytics.logEvent("History item: delete");
                        if (DownloadManagerInstance.getInstance() != null)
                        {
                            DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
                        }
                        break;

                    case 3:
                        Analytics.logEvent("History item: update link");
                        ((MainActivity)activity).getMediaDetectorDialog().update(historyItem);
                        break;

                    default:
                        break;
                }
            }
        });

        builder.show(); // show menu dialog

        return true;
    }

    // MARK: - Operations with items
    private void showRenameDialog(final HistoryItem historyItem)
    {
        // Checked before showing the editor. A file that is gone from disk is removed from history
        // instead of renamed. A remote item has no file.
        if (historyItem.getFilePath() != null && !new File(historyItem.getFilePath()).exists())
        {
            // The message is shown and the item is then removed from history, so the missing file
            // is not offered for renaming again.
            showMessageBox(R.string.file_was_deleted);

            if (DownloadManagerInstance.getInstance() != null)
                DownloadManagerInstance.getInstance().deleteHistoryItem(historyItem);
        }
        else
        {
            // Prefilled with the current name; renameItem compares against that name to skip
            // unchanged input.
            final EditText editText = new EditText(activity);
            editText.setText(historyItem.getMediaName());

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.rename);
            // The dialog cannot be dismissed outside its buttons, so OK or cancel decides.
            builder.setCancelable(false);

            builder.setView(editText);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    String mediaName = editText.getText().toString();
                    renameItem(historyItem, mediaName);
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);

            AlertDialog alertDialog = builder.create();
            // getWindow is non-null only after create(), which is why the dialog is created before
            // show; the soft keyboard then opens with it.
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            alertDialog.show();
        }
    }

    /**
     * Renames the history item
     *
     * @param historyItem the history item, media name of which will be changed
     * @param newMediaName new value of the media name
     */
    private void renameItem(HistoryItem historyItem, String newMediaName)
    {
        // Input that is null, blank or equal to the current name (ignoring case and outer spaces)
        // is ignored; for example, current name "Song" and input " song " change nothing. The
        // untrimmed input is what gets stored.
        if (newMediaName != null && newMediaName.trim().length() != 0 &&
                !historyItem.getMediaName().toLowerCase().equals(newMediaName.trim().toLowerCase()))
        {
            if (historyItem.getFilePath() == null) {
                // A remote item has no file: only its name changes.
                if (DownloadManagerInstance.getInstance() != null)
                    DownloadManagerInstance.getInstance().renameHistoryItem(historyItem, newMediaName, null);
                return;
            }
            // The file is checked again because it can disappear between opening the dialog and
            // pressing OK.
            File file = new File(historyItem.getFilePath());
            if (!file.exists()) {
                showMessageBox(R.string.file_was_deleted);
            } else {
                // getParent returns null for a path with no directory part, and then there is no
                // directory to rename into.
                String dirPath = file.getParent();

                if (dirPath == null) {
                    showMessageBox(R.string.file_rename_error);
                } else {
                    // The old extension is kept, and the new file is built from the same
                    // directory, the new name and that extension.
                    String extension = FileTools.getExtensionFromFileName(file.getName());
                    File newFile = FileOperations.getValidFile(dirPath, newMediaName, extension);

                    // renameTo reports failure by returning false, not by throwing, and the
                    // history record is updated only on success, so the record and the file on
                    // disk stay in step.
                    boolean res = file.renameTo(newFile);
                    if (!res) {
                        showMessageBox(R.string.file_rename_error);
                    } else {
                        if (DownloadManagerInstance.getInstance() != null) {
                            DownloadManagerInstance.getInstance().renameHistoryItem(historyItem,
                                    newMediaName, newFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /** Shows a message box to the user */
    private void showMessageBox(int messageResId)
    {
        // Uses a single OK button with no listener, so pressing it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(messageResId);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
