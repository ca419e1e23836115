/*
 * Main screen of the downloader app. It shows a drawer with pages numbered 0 to 4, each a fragment
 * tagged by its index that is created on first selection and then shown or hidden, and it rebuilds
 * the action bar's custom view and the options menu for each page. As delegate of
 * MediaDetectorDialog, it turns page-loading and media-detection callbacks into a
 * LOADING/MEDIA/NO_MEDIA state that drives the download button, and it turns the user's choices
 * into tasks for DownloadManagerInstance. The manager and a broadcast receiver for service events
 * are live only between onResume and onPause. Storage permissions must be granted before the
 * service starts and page 0 is selected, and incoming VIEW and SEND intents are routed to the
 * browser page.
 */
package com.draberel.avd_base;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.draberel.ads.AdBanner;
import com.draberel.ads.AdBannerHelper;
import com.draberel.android_tools.ActivityTools;
import com.draberel.android_tools.UrlTools;
import com.draberel.avd_base.adapters.UrlHistoryAdapter;
import com.draberel.avd_base.common.Analytics;
import com.draberel.avd_base.common.Config;
import com.draberel.avd_base.common.ErrorStatistic;
import com.draberel.avd_base.common.Settings;
import com.draberel.avd_base.common.in_app_purchase.InAppPurchase;
import com.draberel.avd_base.dialogs.AppDialog;
import com.draberel.avd_base.dialogs.HistoryDialog;
import com.draberel.avd_base.dialogs.MediaDetectorDialog;
import com.draberel.avd_base.dialogs.ReviewDialog;
import com.draberel.avd_base.fragments.DownloadsFragment;
import com.draberel.avd_base.fragments.HelpFragment;
import com.draberel.avd_base.fragments.HistoryFragment;
import com.draberel.avd_base.fragments.WebBrowserFragment;
import com.draberel.avd_base.fragments.WithoutAdvertisingFragment;
import com.draberel.avd_base.logic.CheckBannedHosts;
import com.draberel.avd_base.logic.MXPlayer;
import com.draberel.avd_base.logic.media_item_history.ActionHistoryItem;
import com.draberel.avd_base.logic.url_history.Item;
import com.draberel.avd_base.logic.url_history.LastVisited;
import com.draberel.download_manager.DownloadManagerInstance;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.util.Arrays;

/**
 * Media detector callbacks that touch views post their work through runOnUiThread, while the rest
 * act directly on this activity's fields and fragments.
 */
public class MainActivity extends AppCompatActivity implements DownloadManagerInstance.DownloadManagerInstanceDelegate,
        MediaDetectorDialog.Delegate, InAppPurchase.onInAppPurchaseListener
{
    /**
     * Matched in onRequestPermissionsResult; checkPermissions is the only place that issues a
     * request with it.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * The same class is passed to DownloadManagerInstance.initInstance and used to start and stop
     * the service, so the manager binds to the service this activity launches.
     */
    private static final Class SERVICE_CLASS = AVDownloaderService.class;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private String[] pageTitles;
    /**
     * Non-null only while the app is free and a banner has been added; updateUiAfterUpgrade
     * creates it at most once and destroys it on upgrade.
     */
    private AdBanner adBanner = null;
    /**
     * Non-null only between registerDownloadManagerReceiver in onResume and
     * unregisterDownloadManagerReceiver in onPause.
     */
    private BroadcastReceiver downloadManagerBroadcastReceiver = null;
    /**
     * Set only by initMenuBrowser and cleared at the start of every onCreateOptionsMenu, so state
     * updates become no-ops while another page's menu is shown.
     */
    private ImageButton downloadButton = null;
    private ProgressBar loadingIndicator = null;
    private MediaDetectorDialog mediaDetectorDialog;
    /**
     * Playlist from the most recent detection; null while a page is loading or when nothing was
     * found, which makes the download button show the no-video toast.
     */
    private MediaDetectorPlaylist downloadButtonInfo = null;
    /**
     * Last URL the browser started loading; used to fill the URL field and as the page reported in
     * error statistics.
     */
    private String curWebBrowserUrl = null;
    /**
     * Set by onStartAppHandler from an intent extra and read when the service connects, to decide
     * whether to jump to the Downloads page.
     */
    private boolean isStartedFromService = false;
    /**
     * Drives the look of the download button in updateDownloadButtonState; it is written by the
     * media detector callbacks.
     */
    private WebBrowserState webBrowserState = WebBrowserState.NO_MEDIA;

    private enum WebBrowserState
    {
        LOADING,
        MEDIA,
        NO_MEDIA
    }

    /**
     * init runs on every creation, so views, dialog and drawer are rebuilt after recreation, but
     * page selection and service start happen only on a fresh start, because restored fragments
     * come back with the saved state and onRestoreInstanceState reselects the page. When
     * permissions are missing, checkPermissions issues the request and startup continues in
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        if (savedInstanceState == null)
        {
            if (checkPermissions())
            {
                startAfterCheckPermissions();
            }
        }
    }

    /**
     * Writes the title both to the support action bar and to a pageTitle view, if the current
     * custom action bar view has one. A null title leaves both untouched.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        if (title != null)
        {
            if (getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(title);
            }
            TextView pageTitle = (TextView) findViewById(R.id.pageTitle);
            if (pageTitle != null)
            {
                pageTitle.setText(title);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replacing the stored intent lets a later onStart process this intent instead of the old
        // one.
        setIntent(intent);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) // else onStart handles it
        {
            onStartAppHandler(intent);
        }
    }

    /**
     * The two results follow the order of the request in checkPermissions: read first, then write.
     * If either is denied, the app exits. Results of any other length fall through without
     * starting or exiting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length == 2)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED)
            {
                startAfterCheckPermissions();
            }
            else
            {
                exit();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("in-app", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The purchase helper gets the first chance at every result; only results it does not
        // claim reach the default handling.
        if (!InAppPurchase.getInstance().handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d("in-app", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, but onStartAppHandler resets the intent action to MAIN, so the same
        // VIEW or SEND intent is not acted on twice.
        onStartAppHandler(getIntent());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Binding here with this activity as delegate later leads to
        // downloadManagerInstanceOnServiceConnected. Because the instance is freed in onPause,
        // getInstance() can be null outside the resumed window, which is why callers check it.
        DownloadManagerInstance.initInstance(this, this, SERVICE_CLASS);
        registerDownloadManagerReceiver();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Freed together with the receiver, so no download events reach this activity while it is
        // paused.
        DownloadManagerInstance.freeInstance();
        unregisterDownloadManagerReceiver();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (getCurrentPageIndex() >= 0) // the restored page gets its action bar back
        {
            selectPage(getCurrentPageIndex());
        }
    }

    /**
     * On the browser page, back first walks the web history; the activity's default back handling
     * runs only when goBack reports there was nothing to go back to. On the other pages it runs
     * directly.
     */
    @Override
    public void onBackPressed()
    {
        switch (getCurrentPageIndex())
        {
            case 0: // WebBrowser
            {
                Analytics.logEvent("Webbrowser back button");
                WebBrowserFragment webBrowserFragment = (WebBrowserFragment) findFragment(0);
                if (webBrowserFragment != null)
                {
                    if (webBrowserFragment.goBack())
                    {
                        return;
                    }
                }
                break;
            }
            case 1: // History
                break;
            case 2: // Downloads
                break;
            case 3: // Help
                break;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int curTabIndex = getCurrentPageIndex();
        // Cleared first, so a stale button from a previous browser menu is never updated. If no
        // drawer item is checked (index -1), no case matches and the menu stays empty.
        downloadButton = null;

        switch (curTabIndex)
        {
            case 0: // WebBrowser
            {
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menu_webbrowser, menu);
                // Must follow inflation, because the download action view exists only after
                // menu_webbrowser is inflated.
                initMenuBrowser(menu);
                break;
            }
            case 1: // History
            {
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menu_history, menu);
                break;
            }
            case 2: // Downloads
            {
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menu_downloads, menu);
                break;
            }
            case 3: // Help
            // Help and Without advertising share the same menu.
            case 4: // Without advertising
            {
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menu_help, menu);
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        boolean res = false;
        int menuId = item.getItemId();
        // Each branch looks up its fragment by index; if that page was never opened, the fragment
        // is absent and only the analytics event is logged.
        if (menuId == R.id.action_clear_history) // UI items related to History
        {
            Analytics.logEvent("Clear history button");
            HistoryFragment historyFragment = (HistoryFragment) findFragment(1);
            if (historyFragment != null)
            {
                historyFragment.clear();
            }
            res = true;
        }
        else if (menuId == R.id.action_clear_downloads) // UI items related to Downloads
        {
            Analytics.logEvent("Clear downloads button");
            DownloadsFragment downloadsFragment = (DownloadsFragment) findFragment(2);
            if (downloadsFragment != null)
            {
                downloadsFragment.clear();
            }
            res = true;
        }
        else if (menuId == R.id.action_exit) // Menu items
        {
            Analytics.logEvent("Exit button");
            exitApp();
            res = true;
        }
        else if (menuId == android.R.id.home)
        {
            Analytics.logEvent("Menu button");
            showMenu();
            res = true;
        }
        else
        {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    // Delegate

    @Override
    public void mediaDetectorDialogDidStartLoadingUrl(final String url)
    {
        // Clearing the previous detection and entering LOADING makes the button show the spinner
        // until mediaDetectorDialogDidReceiveMediaInfo arrives for the new page.
        downloadButtonInfo = null;
        curWebBrowserUrl = url;
        webBrowserState = WebBrowserState.LOADING;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateDownloadButtonState();
                updateUrlEditField();
            }
        });
    }

    @Override
    public void mediaDetectorDialogDidFinishLoadingUrl(String url, String title)
    {
        // Every finished page is recorded in LastVisited along with its title.
        LastVisited.getInstance().addItem(url, title);
    }

    @Override
    public void mediaDetectorDialogDidReceiveMediaInfo(MediaDetectorPlaylist playlist)
    {
        downloadButtonInfo = playlist;
        // A null playlist means detection found nothing, so the button turns gray and stays still;
        // a non-null one restores its color and starts the jump animation.
        webBrowserState = (playlist == null ? WebBrowserState.NO_MEDIA : WebBrowserState.MEDIA);

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                updateDownloadButtonState();
            }
        });
    }

    @Override
    public void mediaDetectorDialogLoadUrl(String url)
    {
        loadUrl(url);
    }

    /**
     * Does nothing unless the download manager is bound. The task type is chosen by the lowercased
     * URL extension: "M3U8" and "m3u8" both create an M3u8DownloadTask, and anything else creates
     * a plain HTTP file task. The history item is attached before the task is queued, and the view
     * then switches to the Downloads page.
     */
    @Override
    public void mediaDetectorDialogDownloadFile(MediaDetectorItem mediaItem, int qualityItemIndex, String filePath)
    {
        if (DownloadManagerInstance.getInstance() != null)
        {
            // qualityItemIndex must be a valid index into the item's quality list; it selects the
            // URL that is downloaded and stored in the history item.
            MediaDetectorQualityItem qualityItem = mediaItem.getQualityItems().get(qualityItemIndex);
            DownloadTask task;
            String ext = UrlTools.getFileNameExtensionFromUrl(qualityItem.getUrl()).toLowerCase();
            if (ext.equals("m3u8"))
            {
                task = new M3u8DownloadTask(qualityItem.getUrl(), filePath);
            }
            else
            {
                task = new HttpFileDownloadTask(qualityItem.getUrl(), filePath);
            }

            HistoryItem.ContentType contentType = ActionHistoryItem.getContentTypeFromMediaContentType(
                    mediaItem.getContentType());
            HistoryItem historyItem = new HistoryItem(filePath, mediaItem.getName(), mediaItem.getRestoreURL(),
                    qualityItem.getUrl(), contentType);
            task.setHistoryItem(historyItem);
            DownloadManagerInstance.getInstance().addTask(task);
            selectPage(2);

            if (ext.equals("m3u8"))
            {
                HistoryDialog.showM3u8PlayerMessage(this);
            }
        }
    }

    /**
     * Streams the chosen quality without saving it: the history item has no file path and is only
     * used to open the remote URL.
     */
    @Override
    public void mediaDetectorDialogPlayFile(MediaDetectorItem mediaItem, int qualityItemIndex)
    {
        HistoryItem.ContentType contentType = ActionHistoryItem.getContentTypeFromMediaContentType(
                mediaItem.getContentType());
        HistoryItem historyItem = new HistoryItem(null, mediaItem.getName(), mediaItem.getRestoreURL(),
                mediaItem.getQualityItems().get(qualityItemIndex).getUrl(), contentType);

        ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);
        actionHistoryItem.openRemote(this);
    }

    /**
     * Records a history entry without a local file. Both the recording and the optional playback
     * happen only while the download manager is bound.
     */
    @Override
    public void mediaDetectorDialogUpdateFile(MediaDetectorItem mediaItem, int qualityItemIndex, boolean playAfterUpdate)
    {
        HistoryItem.ContentType contentType = ActionHistoryItem.getContentTypeFromMediaContentType(
                mediaItem.getContentType());
        HistoryItem historyItem = new HistoryItem(null, mediaItem.getName(), mediaItem.getRestoreURL(),
                mediaItem.getQualityItems().get(qualityItemIndex).getUrl(),
                contentType);
        if (DownloadManagerInstance.getInstance() != null)
        {
            DownloadManagerInstance.getInstance().addHistoryItem(historyItem);
            if (playAfterUpdate)
            {
                ActionHistoryItem actionHistoryItem = ActionHistoryItem.create(historyItem);
                actionHistoryItem.openRemote(this);
            }
        }
    }

    // DownloadManagerInstance.DownloadManagerInstanceDelegate
    @Override
    public void downloadManagerInstanceOnServiceConnected()
    {
        reloadHistoryFragment();
        if (isStartedFromService && DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0)
        {
            selectPage(2);
        }
    }

    /**
     * Runs with the current purchase state; a confirmed purchase removes the ad and the extra
     * drawer entry, then returns to the browser page.
     */
    @Override
    public void onInAppPurchaseStatusUpdate(boolean inAppBought)
    {
        updateUiAfterUpgrade();
        if (inAppBought)
        {
            selectPage(0);
        }
    }

    private void initActionBar()
    {
        // Add Drawer Toggle to the Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The title is hidden because the custom views installed per page carry their own
            // title or URL field.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    private void initDrawerList()
    {
        // Add Drawer Item to drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        // The order of this array defines the page indices 0 to 4 that the switch statements and
        // fragment tags rely on.
        pageTitles = getResources().getStringArray(R.array.pages);
        drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, pageTitles));
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                selectPage(position);
            }
        });
    }

    /**
     * While the app is free, a banner is created once and shown. After an upgrade, the banner is
     * destroyed, its container hidden, and the drawer rebuilt from pageTitles without its last
     * entry: five titles become four, so index 4 can no longer be selected. Rebuilding from the
     * unchanged pageTitles means repeated calls never drop more than one entry.
     */
    private void updateUiAfterUpgrade()
    {
        LinearLayout adRootView = (LinearLayout) findViewById(R.id.adBanner);
        if (Settings.getInstance().isFree())
        {
            if (this.adBanner == null)
            {
                adBanner = AdBannerHelper.createBanner(this, "ca-app-pub-0000000000000000/0000000000");
                adRootView.addView(this.adBanner.getView());
                adRootView.setVisibility(View.VISIBLE);

                this.adBanner.show();
            }
        }
        else
        {
            if (this.adBanner != null)
            {
                this.adBanner.destroy();
            }
            this.adBanner = null;
            adRootView.removeAllViewsInLayout();
            adRootView.setVisibility(View.GONE);

            // Remove last stub from list
            String[] titles = Arrays.copyOfRange(pageTitles, 0, pageTitles.length - 1);
            drawerList.setAdapter(new ArrayAdapter<>(this, R.layout.drawer_list_item, titles));
        }
    }

    public MediaDetectorDialog getMediaDetectorDialog()
    {
        return mediaDetectorDialog;
    }


    /**
     * Returns early when the browser menu isn't inflated. LOADING shows the spinner in place of
     * the button; MEDIA shows a colored, jumping button; NO_MEDIA shows a gray, still button.
     */
    private void updateDownloadButtonState()
    {
        if (downloadButton == null || loadingIndicator == null)
        {
            return;
        }

        if (webBrowserState == WebBrowserState.LOADING)
        {
            downloadButton.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
            // The gray filter is applied even while the button is hidden, so it does not flash in
            // color when loading ends with nothing found.
            downloadButton.setColorFilter(Color.GRAY);
            stopDownloadButtonAnimation();
        }
        else
        {
            downloadButton.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);

            if (webBrowserState == WebBrowserState.MEDIA)
            {
                downloadButton.clearColorFilter();
                startDownloadButtonAnimation();
            }
            else
            {
                downloadButton.setColorFilter(Color.GRAY);
                stopDownloadButtonAnimation();
            }
        }
    }

    private void updateUrlEditField()
    {
        if (curWebBrowserUrl != null)
        {
            EditText editTextUrl = (EditText) findViewById(R.id.editTextUrl);
            if (editTextUrl != null)
            {
                Uri uri = Uri.parse(curWebBrowserUrl);
                String host = uri.getHost();
                if (host != null && host.matches("(www\\.google\\.[a-z]+)?"))
                {
                    editTextUrl.setText("");
                }
                else
                {
                    editTextUrl.setText(curWebBrowserUrl);
                }
            }
        }
    }

    /**
     * The listener restarts the animation each time it ends, as long as the button's tag is still
     * "animation"; stopDownloadButtonAnimation breaks the loop by changing the tag and clearing
     * the animation.
     */
    private void startDownloadButtonAnimation()
    {
        if (downloadButton != null)
        {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.menu_item_jump);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (downloadButton != null && downloadButton.getTag().equals("animation") && animation != null)
                    {
                        downloadButton.startAnimation(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            downloadButton.setTag("animation");
            downloadButton.startAnimation(animation);
        }
    }

    private void stopDownloadButtonAnimation()
    {
        if (downloadButton != null)
        {
            downloadButton.setTag("stop");
            downloadButton.clearAnimation();
        }
    }

    private void downloadMenuItemClicked()
    {
        if (downloadButtonInfo != null)
        {
            // Passes the stored playlist to the dialog, which then offers the actions for it.
            mediaDetectorDialog.selectAction(downloadButtonInfo);
        }
        else
        {
            showNoVideoMessage();
            // A tap with nothing detected is reported along with the current page URL.
            ErrorStatistic.sendErrorStatistic(MainActivity.this, curWebBrowserUrl, "nothing detected", null);
        }
    }

    private void showNoVideoMessage()
    {
        LayoutInflater inflater = getLayoutInflater();
        // The toast uses a custom centered layout instead of the default text toast.
        View layout = inflater.inflate(R.layout.no_video_msg, (ViewGroup) findViewById(R.id.no_video_msg_view));

        Toast toast = new Toast(this);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * The download item's action view holds both the button and the loading indicator. After
     * capturing them, it applies the current state and URL, so a menu rebuilt after a page switch
     * reflects a detection that has already finished.
     */
    @SuppressWarnings("ConstantConditions")
    private void initMenuBrowser(Menu menu)
    {
        final MenuItem item = menu.findItem(R.id.action_download);

        View rootView = item.getActionView();
        downloadButton = (ImageButton)rootView.findViewById(R.id.imagebutton_download);
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Analytics.logEvent("Download button");
                downloadMenuItemClicked();
            }
        });

        loadingIndicator = (ProgressBar)rootView.findViewById(R.id.indicator_js_loading);

        updateDownloadButtonState();
        updateUrlEditField();
    }

    private String tagFragment(int fragmentIndex)
    {
        // For example, index 2 gives "fragment_2". These tags are how pages are found again,
        // including after the activity is recreated.
        return String.format("fragment_%d", fragmentIndex);
    }

    private Fragment findFragment(int fragmentIndex)
    {
        String tag = tagFragment(fragmentIndex);
        return getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Detaching and reattaching the same fragment in one transaction makes it rebuild its view
     * while keeping the instance.
     */
    private void updateFragment(int fragmentIndex)
    {
        Fragment fragment = findFragment(fragmentIndex);
        if (fragment != null )
        {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.detach(fragment);
            fragmentTransaction.attach(fragment);
            fragmentTransaction.commit();
        }
    }

    // Pages/Fragments section

    private Fragment createFragment(int fragmentIndex)
    {
        // Indices outside 0 to 4 yield null.
        Fragment fragment;
        switch (fragmentIndex)
        {
            case 0: // WebBrowser
                fragment = new WebBrowserFragment();
                break;
            case 1: // History
                fragment = new HistoryFragment();
                break;
            case 2: // Downloads
                fragment = new DownloadsFragment();
                break;
            case 3: // Help
                fragment = new HelpFragment();
                break;
            case 4: // Without advertising
                fragment = new WithoutAdvertisingFragment();
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    /**
     * Shows the selected page and hides every other page that exists, all in one transaction.
     * commitAllowingStateLoss lets this run even after the state has been saved, where a plain
     * commit would throw.
     */
    private void showFragment(int fragmentIndex)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < pageTitles.length; ++i)
        {
            Fragment fragment = findFragment(i);
            if (fragment != null)
            {
                if (i == fragmentIndex)
                {
                    fragmentTransaction.show(fragment);
                }
                else
                {
                    fragmentTransaction.hide(fragment);
                }
            }
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Adds the page's fragment on first use, shows it, installs the matching action bar view, then
     * updates the drawer. The checked drawer item is what getCurrentPageIndex returns, so it must
     * be set before invalidateOptionsMenu rebuilds the menu for the new page.
     */
    private void selectPage(int position)
    {
        ActivityTools.hideKeyboard(this);
        // update the main content by adding or showing fragments
        Fragment fragment = findFragment(position);
        if (fragment == null)
        {
            fragment = createFragment(position);
            String tag = tagFragment(position);
            // The add transaction is queued before showFragment's transaction, so it is applied
            // first.
            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag).commit();
        }
        showFragment(position);

        switch (position)
        {
            case 0: // WebBrowser
                Analytics.logEvent("WebBrowser menu item");
                setActionBarWithUrl();
                break;
            case 1: // History
                Analytics.logEvent("History menu item");
                setActionBarWithTitle();
                break;
            case 2: // Downloads
                Analytics.logEvent("Downloads menu item");
                setActionBarWithTitle();
                break;
            case 3: // Help
                Analytics.logEvent("Help menu item");
                setActionBarWithTitle();
                break;
            case 4: // Without advertising
                Analytics.logEvent("Without Advertising menu item");
                setActionBarWithTitle();
                break;
        }

        // update selected item and title, then close the drawer
        drawerList.setItemChecked(position, true);
        // Runs after the custom view is installed, so setTitle can find the new view's pageTitle
        // field.
        setTitle(pageTitles[position]);

        drawerLayout.closeDrawer(drawerList);
        invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
        drawerLayout.requestFocus();
    }

    private int getCurrentPageIndex()
    {
        // ListView.INVALID_POSITION (-1) when no page has been selected yet.
        return drawerList.getCheckedItemPosition();
    }

    @SuppressWarnings("ConstantConditions")
    private void showMenu()
    {
        if(drawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
        else
        {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Each call installs a fresh custom view, so the suggestion adapter and both listeners must be
     * attached again. Typed text goes through goUrl, which can turn it into a search; a chosen
     * suggestion is loaded as is.
     */
    private void setActionBarWithUrl()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setCustomView(R.layout.action_bar_url);
        }

        UrlHistoryAdapter adapter = new UrlHistoryAdapter(this);

        final AutoCompleteTextView editTextUrl = (AutoCompleteTextView) findViewById(R.id.editTextUrl);
        editTextUrl.setAdapter(adapter);
        editTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
            {
                boolean result = false;
                // Only the keyboard's Go action is consumed; other editor actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_GO)
                {
                    Analytics.logEvent("Keyboard URL Go button");
                    result = true;
                    textView.clearFocus();
                    ActivityTools.hideKeyboard(MainActivity.this);
                    String text = textView.getText().toString().trim();
                    goUrl(text);
                }
                return result;
            }
        });

        editTextUrl.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                Analytics.logEvent("Url history item selected");
                ActivityTools.hideKeyboard(MainActivity.this);
                Item item = (Item) adapterView.getItemAtPosition(position);
                editTextUrl.clearFocus();
                editTextUrl.setText(item.getUrl());
                loadUrl(item.getUrl());
            }
        });
    }

    private void setActionBarWithTitle()
    {
        // Leaving the browser page must end the self-restarting button animation.
        stopDownloadButtonAnimation();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setCustomView(R.layout.action_bar_title);
        }
    }

    /**
     * Maps the broadcast action to an event code and then acts on it. Codes 1 (start) and 4
     * (delete) are recognised but trigger nothing here, and unknown actions keep -1. A finished
     * download may show the review dialog.
     */
    private void downloadServiceOnReceive(Intent intent)
    {
        int event = -1;
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                // Defaults to -1 when the extra is missing, which makes the error branch skip
                // reporting.
                int downloadedSizeInBytes = intent.getIntExtra("INTENT_DOWNLOADED_SIZE_IN_BYTES", -1);
                String errorDescription = intent.getStringExtra("INTENT_ERROR_DESCRIPTION_KEY");
                HistoryItem historyItem = (HistoryItem) intent.getSerializableExtra("INTENT_HISTORY_ITEM_KEY");

                switch (action)
                {
                    case "com.draberel.download_manager.history_did_updat":
                        event = 0;
                        break;
                    case "com.draberel.download_manager.task_did_start_load":
                        event = 1;
                        break;
                    case "com.draberel.download_manager.task_did_finish_load":
                        event = 2;
                        break;
                    case "com.draberel.download_manager.task_did_error":
                        event = 3;
                        break;
                    case "com.draberel.download_manager.task_did_delete":
                        event = 4;
                        break;
                }
                switch (event)
                {
                    case 0:
                        reloadHistoryFragment();
                        break;
                    case 2:
                        ReviewDialog.show(this);
                        break;
                    case 3:
                        // A download size of 0 is reported as failing at the start and any larger
                        // size as failing mid-download; the report is sent only when the size is
                        // known and the history item is present.
                        if (downloadedSizeInBytes >= 0 && historyItem != null)
                        {
                            String reason;
                            if (downloadedSizeInBytes == 0)
                            {
                                reason = "start download error";
                            }
                            else
                            {
                                reason = "download error";
                            }
                            ErrorStatistic.sendErrorStatistic(this, historyItem.getRestoreUrl(), reason, errorDescription);
                        }
                        break;
                }
            }
        }
    }

    private void reloadHistoryFragment()
    {
        HistoryFragment historyFragment = (HistoryFragment) findFragment(1);
        if (historyFragment != null)
        {
            historyFragment.reload();
        }
    }

    private void goUrl(final String urlOrSearch)
    {
        if (urlOrSearch != null && urlOrSearch.trim().length() != 0)
        {
            String url = urlOrSearch;
            if (!urlOrSearch.contains("://"))
            {
                url = "http://" + urlOrSearch;
            }
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null)
            {
                String stringSearchUrl = UrlTools.getGoogleSearchUrl(urlOrSearch);
                loadUrl(stringSearchUrl);
            }
            else
            {
                UrlTools.isValidHost(host, new UrlTools.ValidHostResultEvent()
                {
                    @Override
                    public void validHostResult(boolean isValidHost)
                    {
                        String url = (isValidHost ? uri.toString() : UrlTools.getGoogleSearchUrl(urlOrSearch));
                        loadUrl(url);
                    }
                });
            }
        }
    }

    /**
     * Silently ignored if the browser page has not been added yet, because the URL is handed to
     * that fragment.
     */
    private void loadUrl(String urlStr)
    {
        if (urlStr != null)
        {
            WebBrowserFragment webBrowserFragment = (WebBrowserFragment) findFragment(0);
            if (webBrowserFragment != null)
            {
                webBrowserFragment.loadUrl(urlStr);
            }
        }
    }

    /**
     * The service flag is removed after it is read, so a later start with the same intent resets
     * isStartedFromService to false. A VIEW intent for a local file with the m3u8 extension opens
     * in MXPlayer, and any other VIEW URI opens in the browser. SEND text is handled like typed
     * input.
     */
    private void onStartAppHandler(Intent intent)
    {
        if (intent != null)
        {
            boolean downloadServiceFlag = intent.getBooleanExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY", false);
            if (downloadServiceFlag)
            {
                intent.removeExtra("INTENT_DOWNLOAD_SERVICE_FLAG_KEY");
                isStartedFromService = true;
            }
            else
            {
                isStartedFromService = false;
            }
            String action = intent.getAction();
            if (action != null)
            {
                intent.setAction(Intent.ACTION_MAIN); // To prevent double calling this code
                if (action.equals(Intent.ACTION_VIEW))
                {
                    Uri uri = intent.getData();
                    if (uri != null)
                    {
                        String ext = UrlTools.getFileNameExtensionFromUrl(uri.toString());
                        final String scheme = uri.getScheme();
                        // The file scheme and the extension must both match; a remote m3u8 URL is
                        // loaded in the browser instead.
                        if (scheme != null && scheme.equals("file") && ext != null && ext.equals("m3u8"))
                        {
                            MXPlayer.openUriInPlayer(uri, this);
                        }
                        else
                        {
                            loadUrl(uri.toString());
                        }
                    }
                }
                else if (action.equals(Intent.ACTION_SEND))
                {
                    if (intent.hasExtra(Intent.EXTRA_TEXT))
                    {
                        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                        goUrl(text);
                    }
                }
            }
        }
    }

    /**
     * Hands the service this activity's class plus the icon resource and title from Config.
     */
    private void startAppService()
    {
        Intent service = new Intent(this, SERVICE_CLASS);
        service.putExtra("INTENT_MAIN_ACTIVITY_KEY", MainActivity.class);
        service.putExtra("INTENT_APP_ICON_ID_KEY", Config.getInstance().appIconResId());
        service.putExtra("INTENT_APP_TITLE_KEY", Config.getInstance().appTitle(this));
        startService(service);
    }

    private void stopAppService()
    {
        Intent service = new Intent(this, SERVICE_CLASS);
        stopService(service);
    }

    /**
     * If downloads are running, the user is asked to confirm first; continuing deletes all tasks
     * before exiting, and cancelling keeps everything. With no bound manager or no active
     * downloads, the app exits immediately.
     */
    private void exitApp()
    {
        if (DownloadManagerInstance.getInstance() != null &&
                DownloadManagerInstance.getInstance().getDownloadingTaskCount() > 0)
        {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage(this.getString(R.string.exit_dialog));
            dlgAlert.setTitle(this.getString(R.string.action_exit));
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    DownloadManagerInstance.getInstance().deleteAllTasks();
                    exit();
                }
            });
            dlgAlert.setNegativeButton(android.R.string.cancel, null);
            dlgAlert.create().show();
        }
        else
        {
            this.exit();
        }
    }

    /**
     * Stops the service, finishes the activity and then ends the whole process.
     */
    private void exit()
    {
        stopAppService();
        finish();
        System.exit(0);
    }

    private void showHelpAlertFirstStartApp()
    {
        // The flag is cleared before the help dialog is shown, so the dialog appears only on the
        // first start.
        boolean isFirstStart = Settings.getInstance().isFirstStartApp();
        if (isFirstStart)
        {
            Settings.getInstance().unsetFirstStartApp();
            AppDialog.showHelp(this);
        }
    }

    private void registerDownloadManagerReceiver()
    {
        // A new receiver is created on every resume and dropped in onPause, so no more than one is
        // ever registered.
        downloadManagerBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                downloadServiceOnReceive(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();

        // These five actions must match the strings compared in downloadServiceOnReceive,
        // including "history_did_updat" exactly as written.
        intentFilter.addAction("com.draberel.download_manager.history_did_updat");
        intentFilter.addAction("com.draberel.download_manager.task_did_start_load");
        intentFilter.addAction("com.draberel.download_manager.task_did_finish_load");
        intentFilter.addAction("com.draberel.download_manager.task_did_error");
        intentFilter.addAction("com.draberel.download_manager.task_did_delete");

        registerReceiver(downloadManagerBroadcastReceiver, intentFilter);
    }

    private void unregisterDownloadManagerReceiver()
    {
        if (downloadManagerBroadcastReceiver != null)
        {
            unregisterReceiver(downloadManagerBroadcastReceiver);
            downloadManagerBroadcastReceiver = null;
        }
    }

    /**
     * Returns true only when both read and write storage permissions are already granted.
     * Otherwise it requests both and returns false, and the result arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED)
        {
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    private void init()
    {
        // The shared singletons are set up before the dialog and UI that use them.
        Analytics.init(this);
        Settings.getInstance().init(this);
        LastVisited.getInstance().init(this);
        CheckBannedHosts.getInstance().init(this);
        // The dialog receives the title of page 0, the browser page.
        mediaDetectorDialog = new MediaDetectorDialog(this,
                getResources().getStringArray(R.array.pages)[0], this);
        initActionBar();
        // Must come before updateUiAfterUpgrade, which reads pageTitles and replaces the drawer
        // adapter.
        initDrawerList();
        updateUiAfterUpgrade();
        // Registered with this activity as listener, so status updates arrive in
        // onInAppPurchaseStatusUpdate.
        InAppPurchase.getInstance().init(this, Config.IN_APP_PURCHASE_KEY, Config.IN_APP_PURCHASE_SKU, this);
        getFragmentManager().executePendingTransactions(); // a known purchase has just added the first page
    }

    private void startAfterCheckPermissions()
    {
        // Order matters: the service is started before page 0 is selected, and the first-run help
        // appears over the browser page.
        startAppService();
        selectPage(0);
        showHelpAlertFirstStartApp();
    }
}
