/*
 * Sits between a MediaWebView and the screen that owns it. Page start and finish, and the
 * playlists found, are passed to the Delegate, while URLs that CheckBannedHosts rejects are
 * blocked with an alert. A chosen item goes through up to three dialogs (item, action, quality)
 * before the Delegate is asked to load, play or download it. Downloads first pass through
 * DownloadDialog, which calls back downloadDialogDidOkClick. For history items a separate
 * MediaWebView reloads the restore page, and what it detects is matched against the stored media
 * URL or name to give the Delegate a refreshed item.
 */
package com.draberel.avd_base.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draberel.android_tools.UrlTools;
import com.draberel.avd_base.R;
import com.draberel.avd_base.common.Analytics;
import com.draberel.avd_base.logic.CheckBannedHosts;
import com.draberel.avd_base.logic.FileOperations;
import com.draberel.download_manager.history.HistoryItem;
import com.draberel.media_webbrowser.MediaWebView;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorItem;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorQualityItem;

import java.util.ArrayList;

/**
 * The browser's delegate: hands page and media events on to its own delegate and refuses banned
 * hosts. selectAction lets the user pick a found item and download, play or open it; update and
 * updateAndPlay find a history item's media again on its page.
 */
public class MediaDetectorDialog implements MediaWebView.Delegate, DownloadDialog.Delegate {
    /**
     * mediaDetectorDialogUpdateFile is always reached through runOnUiThread. The other calls run
     * on whatever thread delivered the browser event.
     */
    public interface Delegate {
        void mediaDetectorDialogDidStartLoadingUrl(String url);
        void mediaDetectorDialogDidFinishLoadingUrl(String url, String title);
        /** The playlist found on the page, or null when nothing was found. */
        void mediaDetectorDialogDidReceiveMediaInfo(MediaDetectorPlaylist playlist);
        /**
         * Used for LINK items: the owner opens the URL in its own browser.
         */
        void mediaDetectorDialogLoadUrl(String url);
        void mediaDetectorDialogDownloadFile(MediaDetectorItem mediaItem, int qualityItemIndex, String filePath);
        void mediaDetectorDialogPlayFile(MediaDetectorItem mediaItem, int qualityItemIndex);
        /**
         * playAfterUpdate is true when the update was started by updateAndPlay.
         */
        void mediaDetectorDialogUpdateFile(MediaDetectorItem mediaItem, int qualityItemIndex, boolean playAfterUpdate);
    }

    /**
     * Compared with the URL's extension in lower case, so both M3U8 and m3u8 mark a stream.
     */
    private static final String STREAM_EXTENSION = "m3u8";

    private Activity activity;
    private String title;
    private Delegate delegate;
    /**
     * Kept so repeated refusals of the same page show one alert rather than a stack of them.
     */
    private AlertDialog bannedHostAlert = null;
    /**
     * The view of the latest update, replaced on each call so the previous load can be stopped.
     */
    private MediaWebView updateWebView = null;

    public MediaDetectorDialog(Activity activity, String title, Delegate delegate) {
        this.activity = activity;
        this.title = title;
        this.delegate = delegate;
    }

    /**
     * With several items the user picks one first; then the actions of that item are offered.
     */
    public void selectAction(MediaDetectorPlaylist playlist) {
        // A single item skips the item list. An empty playlist opens a list with no rows, only
        // Cancel.
        final ArrayList<MediaDetectorItem> items = playlist.getItems();
        if (items.size() == 1) {
            selectItemAction(items.get(0));
            return;
        }

        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = getItemTitle(items.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // names is filled in the same order as items, so the tapped row index maps straight back
        // to its item.
        builder.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectItemAction(items.get(which));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Loads the item's restore URL in a view of its own and hands the fresh item to the delegate.
     */
    public void update(HistoryItem historyItem) {
        updateHistoryItem(historyItem, false);
    }

    public void updateAndPlay(HistoryItem historyItem) {
        updateHistoryItem(historyItem, true);
    }

    // DownloadDialog.Delegate

    /**
     * A stream (.m3u8) is saved as a folder: the free path without an extension.
     */
    @Override
    public void downloadDialogDidOkClick(String folderPath, MediaDetectorItem mediaItem, int selectedQualityIndex) {
        // selectedQualityIndex must be a valid index into the item's quality list, as chosen in
        // DownloadDialog.
        String url = mediaItem.getQualityItems().get(selectedQualityIndex).getUrl();
        String extension = UrlTools.getFileNameExtensionFromUrl(url);
        if (extension.toLowerCase().equals(STREAM_EXTENSION)) {
            extension = "";
        }

        String filePath = FileOperations.getValidFile(folderPath, mediaItem.getName(), extension).getAbsolutePath();
        delegate.mediaDetectorDialogDownloadFile(mediaItem, selectedQualityIndex, filePath);
    }

    // MediaWebView.Delegate

    /**
     * A banned host is refused and its message shown. May be called off the main thread.
     */
    @Override
    public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webView, String url) {
        // checkUrl returns null for an allowed host and the message to show otherwise.
        final String msg = CheckBannedHosts.getInstance().checkUrl(url);
        if (msg == null) {
            return true;
        }

        // The alert is built on the main thread, but false is returned at once without waiting for
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One message at a time: a refused page is asked about again as it starts and
                // finishes.
                if (bannedHostAlert != null && bannedHostAlert.isShowing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton(android.R.string.ok, null);
                bannedHostAlert = builder.show();
            }
        });
        return false;
    }

    @Override
    public void mediaWebBrowserDidStartLoadPage(MediaWebView webView) {
        delegate.mediaDetectorDialogDidStartLoadingUrl(webView.getUrl());
    }

    @Override
    public void mediaWebBrowserDidFinishLoadPage(MediaWebView webView) {
        delegate.mediaDetectorDialogDidFinishLoadingUrl(webView.getUrl(), webView.getMediaTitle());
    }

    /**
     * Playlist parsing and frame loading are always allowed in the main browser.
     */
    @Override
    public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webView) {
        return true;
    }

    @Override
    public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webView, boolean isLongTouch) {
        return true;
    }

    /**
     * What a long touch finds is offered at once; what the page shows goes to the download button.
     */
    @Override
    public void mediaWebBrowserDidDetectMedia(MediaWebView webView, MediaDetectorPlaylist playlist, boolean isLongTouch) {
        // A long touch opens the selection dialogs directly and leaves the page's media info, as
        // the Delegate knows it, unchanged.
        if (isLongTouch) {
            selectAction(playlist);
        } else {
            delegate.mediaDetectorDialogDidReceiveMediaInfo(playlist);
        }
    }

    @Override
    public void mediaWebBrowserDidDetectNothing(MediaWebView webView, boolean isLongTouch) {
        // Only page-level detection reports "nothing" to the Delegate; an empty long touch shows
        // nothing at all.
        if (!isLongTouch) {
            delegate.mediaDetectorDialogDidReceiveMediaInfo(null);
        }
    }

    /**
     * A page that failed to load has no media.
     */
    @Override
    public void mediaWebBrowserDidError(MediaWebView webView, String errorDescription) {
        delegate.mediaDetectorDialogDidReceiveMediaInfo(null);
    }

    @Override
    public void mediaWebBrowserDidLongTouch(MediaWebView webView) {
    }

    // Actions

    /**
     * A link can only be opened in the browser. Other items can be downloaded; media can also be
     * played and images opened (a player or viewer app opens nothing else).
     */
    private void selectItemAction(final MediaDetectorItem item) {
        // A link offers a single row, so for links which is always 0 and the flag alone picks the
        // action.
        final boolean isLink = (item.getContentType() == MediaDetectorItem.ContentType.LINK);

        String[] actions;
        if (isLink) {
            actions = new String[]{activity.getString(R.string.open_in_browser)};
        } else if (item.getContentType() == MediaDetectorItem.ContentType.MEDIA) {
            actions = new String[]{activity.getString(R.string.download), activity.getString(R.string.play)};
        } else if (item.getContentType() == MediaDetectorItem.ContentType.IMAGE) {
            actions = new String[]{activity.getString(R.string.download), activity.getString(R.string.open)};
        } else {
            // Any other content type offers only Download, so the play branch below is reached
            // only for MEDIA and IMAGE items.
            actions = new String[]{activity.getString(R.string.download)};
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getItemTitle(item));
        builder.setItems(actions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isLink) {
                    Analytics.logEvent("Media dialog: open link");
                    // A link's target is its first quality URL.
                    delegate.mediaDetectorDialogLoadUrl(item.getQualityItems().get(0).getUrl());
                } else if (which == 0) {
                    Analytics.logEvent("Media dialog: download");
                    new DownloadDialog(activity, MediaDetectorDialog.this, item).show();
                } else {
                    Analytics.logEvent("Media dialog: play");
                    // Row 1 is Play for media and Open for images; both go to play(item).
                    play(item);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * With several qualities the user picks one first.
     */
    private void play(final MediaDetectorItem item) {
        // One quality plays at once. Otherwise the names are listed in list order, so the row
        // index equals the quality index.
        ArrayList<MediaDetectorQualityItem> qualityItems = item.getQualityItems();
        if (qualityItems.size() == 1) {
            delegate.mediaDetectorDialogPlayFile(item, 0);
            return;
        }

        String[] qualities = new String[qualityItems.size()];
        for (int i = 0; i < qualityItems.size(); i++) {
            qualities[i] = qualityItems.get(i).getName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.quality);
        builder.setItems(qualities, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delegate.mediaDetectorDialogPlayFile(item, which);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The item's name, or its first URL when it has none.
     */
    private String getItemTitle(MediaDetectorItem item) {
        String name = item.getName();
        // Whitespace-only names also fall back to the URL. This needs at least one quality item.
        if (name == null || name.trim().length() == 0) {
            name = item.getQualityItems().get(0).getUrl();
        }
        return name;
    }

    // Update

    /**
     * Each update gets a fresh view, so a running one is stopped rather than reused.
     */
    private void updateHistoryItem(final HistoryItem historyItem, final boolean playAfterUpdate) {
        if (updateWebView != null) {
            updateWebView.stopLoading();
        }

        updateWebView = new MediaWebView(activity);
        updateWebView.setCheckModulesAtLoadingStart(true);
        updateWebView.setDelegate(new MediaWebView.Delegate() {
            @Override
            public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webView, String url) {
                // Banned hosts are refused here too, with the same single alert.
                return MediaDetectorDialog.this.mediaWebBrowserShouldStartLoadPage(webView, url);
            }

            @Override
            public void mediaWebBrowserDidStartLoadPage(MediaWebView webView) {
            }

            @Override
            public void mediaWebBrowserDidFinishLoadPage(MediaWebView webView) {
            }

            @Override
            public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webView) {
                return true;
            }

            @Override
            public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webView, boolean isLongTouch) {
                return true;
            }

            @Override
            public void mediaWebBrowserDidDetectMedia(MediaWebView webView, final MediaDetectorPlaylist playlist, boolean isLongTouch) {
                // Moved to the main thread before matching, so mediaDetectorDialogUpdateFile and
                // any alert run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDidDetectMedia(historyItem, playlist, playAfterUpdate);
                    }
                });
            }

            @Override
            public void mediaWebBrowserDidDetectNothing(MediaWebView webView, boolean isLongTouch) {
                // An empty detection and a load error both end in the not-found alert;
                // showNotFoundMessage switches threads itself.
                showNotFoundMessage(historyItem);
            }

            @Override
            public void mediaWebBrowserDidError(MediaWebView webView, String errorDescription) {
                showNotFoundMessage(historyItem);
            }

            @Override
            public void mediaWebBrowserDidLongTouch(MediaWebView webView) {
            }
        });
        updateWebView.loadUrl(historyItem.getRestoreUrl());
    }

    /**
     * The fresh item is the one with a quality at the old address without its query (where links
     * usually carry their expiring keys), else the one with the old name, else the only one. It
     * keeps the history item's name and restore URL, so only the media URL of that history item
     * changes.
     */
    private void updateDidDetectMedia(HistoryItem historyItem, MediaDetectorPlaylist playlist, boolean playAfterUpdate) {
        ArrayList<MediaDetectorItem> items = playlist.getItems();
        // The query is cut from both sides, so a stored v.mp4?t=1 matches a fresh v.mp4?t=2.
        String oldAddress = withoutQuery(historyItem.getMediaUrl());

        MediaDetectorItem found = null;
        int qualityIndex = 0;
        // The first matching quality across all items wins. Once found is set, the inner loop
        // condition stops every later item from being checked.
        for (MediaDetectorItem item : items) {
            ArrayList<MediaDetectorQualityItem> qualityItems = item.getQualityItems();
            for (int i = 0; i < qualityItems.size() && found == null; i++) {
                if (oldAddress != null && oldAddress.equals(withoutQuery(qualityItems.get(i).getUrl()))) {
                    found = item;
                    qualityIndex = i;
                }
            }
        }
        // Names are tried only when no address matched. qualityIndex then stays 0, so the first
        // quality is used.
        for (MediaDetectorItem item : items) {
            if (found == null && item.getName() != null && item.getName().equals(historyItem.getMediaName())) {
                found = item;
            }
        }
        // A lone item is taken even when neither its address nor its name matched.
        if (found == null && items.size() == 1) {
            found = items.get(0);
        }

        if (found == null) {
            showNotFoundMessage(historyItem);
            return;
        }

        found.setName(historyItem.getMediaName());
        found.setRestoreURL(historyItem.getRestoreUrl());
        delegate.mediaDetectorDialogUpdateFile(found, qualityIndex, playAfterUpdate);
    }

    /**
     * Everything from the first '?' on is cut: "a/b.mp4?x=1&y=2" gives "a/b.mp4". Null stays null,
     * so a missing stored URL never matches any address.
     */
    private static String withoutQuery(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return (index < 0 ? url : url.substring(0, index));
    }

    /**
     * May be called off the main thread (the detector's time-out).
     */
    private void showNotFoundMessage(final HistoryItem historyItem) {
        // The alert is titled with the history item's media name.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(historyItem.getMediaName());
                builder.setMessage(R.string.media_not_found);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }
}
