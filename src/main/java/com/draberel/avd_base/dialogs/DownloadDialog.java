/*
 * Builds a dialog that asks where, under what name and in which quality a detected media item
 * should be saved. The constructor inflates the layout and fills it from the item and from
 * Settings. show() locks the orientation, displays the dialog and attaches the OK handler.
 * Changing the save place writes to Settings at once and refreshes the path label. OK reads the
 * folder from Settings, unlocks the orientation, dismisses the dialog, renames the item with the
 * trimmed text and passes folder, item and spinner position to the delegate. Cancel, whether by
 * button, back key or outside touch, only unlocks the orientation.
 */
package com.draberel.avd_base.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.FileTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.avd_base.R;
import com.draberel.avd_base.common.Settings;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.util.ArrayList;

public class DownloadDialog {
    public interface Delegate {
        void downloadDialogDidOkClick(String folderPath, MediaDetectorItem mediaItem, int selectedQualityIndex);
    }

    private Activity activity;
    private TextView pathTextView;
    private RadioGroup savePlaceRadioGroup;
    private EditText editTextMediaName;
    private AlertDialog alert;
    private Spinner qualitySpinner;

    private Delegate delegate;

    private MediaDetectorItem mediaItem;

    /**
     * MEDIA items keep their own name. Other content types with exactly one quality item take a
     * name derived from that item's URL through UrlTools and FileTools. Items with several quality
     * items, or none, fall back to their own name.
     */
    private String getName(MediaDetectorItem mediaItem) {
        String name;

        if (mediaItem.getContentType() == MediaDetectorItem.ContentType.MEDIA)
            name = mediaItem.getName();
        else {
            if (mediaItem.getQualityItems().size() == 1) {
                String url =mediaItem.getQualityItems().get(0).getUrl();
                String fileName = UrlTools.getFileNameFromUrl(url);
                name = FileTools.getFileNameWithoutExtension(fileName);

            } else
                name = mediaItem.getName();
        }

        return name;
    }

    public DownloadDialog(final Activity activity, Delegate delegate, final MediaDetectorItem mediaItem) {
        this.delegate = delegate;
        this.activity = activity;
        this.mediaItem = mediaItem;

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.download_dialog, null);

        editTextMediaName = (EditText) view.findViewById(R.id.editTextMediaName);
        editTextMediaName.setText(getName(mediaItem));

        savePlaceRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group_place_to_save);

        // The stored choice is checked before the change listener is attached, so this initial
        // check does not write the setting back to Settings.
        int place = R.id.radio_internal_storage;
        if (!Settings.getInstance().isSavePlaceInternalStorage()) {
            place = R.id.radio_sdcard;
        }
        savePlaceRadioGroup.check(place);

        savePlaceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean savePlaceInternalStorage = (checkedId == R.id.radio_internal_storage);
                savePlaceChanged(savePlaceInternalStorage);
            }
        });

        // Without an SD card, every radio button is disabled, so the stored save place cannot be
        // changed here.
        boolean sdCardExists = Settings.getInstance().isSDCardExists();
        for (int i = 0; i < savePlaceRadioGroup.getChildCount(); i++) {
            savePlaceRadioGroup.getChildAt(i).setEnabled(sdCardExists);
        }

        pathTextView = (TextView) view.findViewById(R.id.textViewDownloadPath);
        pathTextView.setText(Settings.getInstance().getDownloadFolder());

        qualitySpinner = (Spinner) view.findViewById(R.id.spinnerDownloadQuality);

        ArrayList<String> qualityList = qualityListFromMediaItem(mediaItem);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, qualityList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(adapter);

        // With a single quality item, the spinner still holds the "-" placeholder, so index 0 is
        // reported even though the row is hidden. With no quality items, the spinner is empty.
        if (mediaItem.getQualityItems().size() < 2) {
            view.findViewById(R.id.downloadQualityView).setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(activity.getResources().getStringArray(R.array.pages)[0]);
        alertDialogBuilder.setView(view);
        // No listener is set here. show() attaches one after alert.show(), because getButton
        // returns null before the dialog is shown. Replacing the listener stops the automatic
        // dismiss, so okClick dismisses the dialog itself.
        alertDialogBuilder.setPositiveButton(activity.getString(android.R.string.ok), null);
        alertDialogBuilder.setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelClick();
            }
        });
        // The back key and a touch outside cancel the dialog without a button click.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelClick();
            }
        });

        alert = alertDialogBuilder.create();
    }

    /**
     * The orientation locked here is released on each exit path: okClick, the cancel button and
     * the cancel listener. The OK listener can only be attached after alert.show(), because
     * getButton returns null before that.
     */
    public void show() {
        ActivityTools.lockOrientation(activity);
        alert.show();

        Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okClick();
            }
        });
    }

    /**
     * The argument is true when internal storage is chosen. The setting is saved immediately, so
     * it persists even if the dialog is then cancelled.
     */
    private void savePlaceChanged(boolean checked) {
        Settings.getInstance().setSavePlaceInternalStorage(checked);
        pathTextView.setText(Settings.getInstance().getDownloadFolder());
    }

    private void okClick()
    {
        // The folder is read from Settings rather than from pathTextView. It still matches the
        // last radio choice, because savePlaceChanged writes every change to Settings.
        String downloadFolder = Settings.getInstance().getDownloadFolder();
        ActivityTools.unlockOrientation(activity);
        alert.dismiss();

        int selectedQualityIndex = qualitySpinner.getSelectedItemPosition();

        // The same MediaDetectorItem passed in is renamed in place and handed to the delegate. A
        // blank field gives an empty name.
        String mediaName = editTextMediaName.getText().toString().trim();
        mediaItem.setName(mediaName);

        if (delegate != null) {
            delegate.downloadDialogDidOkClick(downloadFolder, mediaItem, selectedQualityIndex);
        }
    }

    private void cancelClick()
    {
        ActivityTools.unlockOrientation(activity);
    }

    /**
     * A single quality item shows "-" instead of its name. Otherwise the names are added in list
     * order, so a spinner position equals an index into getQualityItems.
     */
    private ArrayList<String> qualityListFromMediaItem(MediaDetectorItem mediaItem) {
        ArrayList<String> qualityList = new ArrayList();

        if (mediaItem.getQualityItems().size() == 1) {
            qualityList.add("-");
            return qualityList;
        }

        for (MediaDetectorQualityItem item: mediaItem.getQualityItems()) {
            qualityList.add(item.getName());
        }
        return qualityList;
    }
}
