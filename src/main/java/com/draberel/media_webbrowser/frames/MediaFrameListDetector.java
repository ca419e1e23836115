/*
 * Runs one MediaWebView per frame URL and folds their reports into one outcome for the delegate:
 * the first non-empty playlist, or nothing once every frame has errored, found nothing or had its
 * page load refused. Each start destroys the previous views, builds a new view per URL with this
 * object as its delegate, then loads them all. The frames list with its per-frame flags,
 * framesNothingCounter and finished are the shared state. finished lets only the first outcome
 * through, and after it a stop is posted to the main looper.
 */
package com.draberel.media_webbrowser.frames;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draberel.media_webbrowser.MediaWebView;
import com.draberel.media_webbrowser.parsing_result.MediaDetectorPlaylist;

import java.util.ArrayList;

public class MediaFrameListDetector implements MediaWebView.Delegate {

    /**
     * Null until start; every send checks it, so without a delegate outcomes are dropped and all
     * page loads are allowed.
     */
    private Delegate         delegate = null;
    private Context          context = null;

    /**
     * Given to each view when it is created and shown in log lines; setFrameLevel affects only
     * views created after it.
     */
    private int              frameLevel = 0;
    private ArrayList<MediaFrameListItem> frames;
    /**
     * How many distinct frames of the current set have reported nothing; reaching frames.size()
     * ends the run.
     */
    private int              framesNothingCounter = 0;
    /**
     * Set by the first outcome so that a second playlist or nothing is ignored; only loadFrames
     * clears it.
     */
    private boolean          finished = false;

    private static int    uses = 0;

    /**
     * Callbacks for the owner: at most one of the two results per run, plus a veto over any page
     * load a frame view asks for.
     */
    public interface Delegate {
        void onReceivePlaylist(MediaDetectorPlaylist playlist);
        void onReceiveNothing();
        boolean shouldStartLoadPage(MediaWebView mediaWebView, String url);
    }

    //---------------------------------------------------------
    // Init
    //---------------------------------------------------------

    public MediaFrameListDetector(Context context, int frameLevel) {
        this.context = context;
        this.frameLevel = frameLevel;
        frames = new ArrayList<>();
    }


    //---------------------------------------------------------
    // Start/stop
    //---------------------------------------------------------

    public void start(ArrayList<String> frameUrlList, Delegate delegate) {
        // Stored before the run starts because an empty URL list reports nothing synchronously
        // inside this call.
        this.delegate = delegate;
        startAfterLicenseChecking(frameUrlList);
    }

    public void stop() {
        // Destroys the views without setting finished; any late report is dropped because
        // findFrame no longer finds its view.
        stopFrames();
    }

    public void setFrameLevel(int frameLevel) {
        this.frameLevel = frameLevel;
    }

    private void log(String text) {
        Log.i("MediaWebView", "#" + frameLevel + ": " + text);
    }

    //---------------------------------------------------------
    // Process
    //---------------------------------------------------------

    private void startAfterLicenseChecking(ArrayList<String> frameUrlList) {

        uses++;

        // Views of a previous run are destroyed and dropped from the list first, so their late
        // callbacks match no frame.
        stopFrames();

        // Every item is added before any view loads, so frames.size() is already final when
        // incNothingCounter compares against it.
        createFrames(frameUrlList);
        loadFrames();
    }

    private void createFrames(ArrayList<String> frameUrlList) {
        for (String frameUrl : frameUrlList) {

            // Create MediaWebView
            MediaWebView     mediaWebView = new MediaWebView(context);
            mediaWebView.setDelegate(this);
            mediaWebView.setFrameLevel(frameLevel);

            // Add to list
            MediaFrameListItem frameItem = new MediaFrameListItem(mediaWebView, frameUrl);
            frames.add(frameItem);
        }
    }

    private void loadFrames() {
        framesNothingCounter = 0;
        finished = false;
        // With no URLs the run ends at once with nothing, and the loop below has nothing to load.
        if (frames.size() == 0) {
            sendNothing();
        }

        for (MediaFrameListItem frameItem : frames) {

            MediaWebView mediaWebView = frameItem.getMediaWebView();
            String       url          = frameItem.getUrl();
            mediaWebView.loadUrl(url);
        }
    }

    private void stopFrames() {
        for (MediaFrameListItem frameItem : frames) {
            MediaWebView mediaWebView = frameItem.getMediaWebView();
            mediaWebView.stopLoading();
            mediaWebView.destroy();
        }
        // Emptying the list makes later reports from stopped views count for nothing.
        frames.clear();
    }

    //---------------------------------------------------------
    // Send to delegate
    //---------------------------------------------------------

    private void sendResult(MediaWebView webBrowser, MediaDetectorPlaylist playlist) {
        // A playlist with zero items counts as that frame finding nothing, not as a detection.
        if (playlist != null && playlist.getItems().size() != 0) {
            sendPlaylist(playlist);
        } else {
            incNothingCounter(webBrowser);
        }
    }

    private void sendPlaylist(final MediaDetectorPlaylist playlist) {
        if (finished) {
            return;
        }
        finished = true;
        // Destroying the views is posted to the main looper instead of done here, so it runs after
        // this call returns and not inside the view callback that delivered the result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });

        if(delegate != null) {
            delegate.onReceivePlaylist(playlist);
        }
    }

    private void sendNothing() {
        if (finished) {
            return;
        }
        finished = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });

        if(delegate != null) {
            delegate.onReceiveNothing();
        }
    }


    //--------------------------------------------------------
    // Frame events processing
    //--------------------------------------------------------

    private MediaFrameListItem findFrame(MediaWebView webBrowser) {
        for (MediaFrameListItem frameItem : frames) {
            // Compared by identity, so only the exact view instance of the current set matches.
            if (frameItem.getMediaWebView() == webBrowser) {
                return frameItem;
            }
        }
        return null;
    }

    /**
     * Example with three frames: A errors (count 1), then A also reports nothing and is skipped by
     * its flag; B and C report nothing (count 3 equals size 3), so sendNothing fires, unless a
     * playlist already set finished.
     */
    private void incNothingCounter(MediaWebView webBrowser) {
        // Each frame of the current set counts once; views of an earlier set count for nothing.
        MediaFrameListItem frameItem = findFrame(webBrowser);
        if (frameItem == null || frameItem.isNothing()) {
            return;
        }
        frameItem.setNothing(true);
        framesNothingCounter++;
        // Uses == so "nothing" fires once, when the last frame reports.
        if (framesNothingCounter == frames.size()) {
            sendNothing();
        }
    }

    //--------------------------------------------------------
    // MediaWebBrowser.Delegate
    //--------------------------------------------------------

    @Override
    public void mediaWebBrowserDidStartLoadPage(MediaWebView webBrowser) { }


    @Override
    public void mediaWebBrowserDidFinishLoadPage(MediaWebView webBrowser) { }

    @Override
    public void mediaWebBrowserDidError(MediaWebView webBrowser, String failingURL) {
        incNothingCounter(webBrowser);
    }

    @Override
    public void mediaWebBrowserDidDetectMedia(MediaWebView webBrowser, MediaDetectorPlaylist playlist, boolean fromLongTouch) {
        // Reports from views outside the current set are dropped before any counting.
        if (findFrame(webBrowser) != null) {
            sendResult(webBrowser, playlist);
        }
    }

    @Override
    public void mediaWebBrowserDidDetectNothing(MediaWebView webBrowser, boolean longTouch) {
        incNothingCounter(webBrowser);
    }

    @Override
    public boolean mediaWebBrowserShouldStartLoadFrames(MediaWebView webBrowser, boolean longTouch) {
        return true;
    }

    @Override
    public boolean mediaWebBrowserShouldStartParsePlaylist(MediaWebView webBrowser) {
        return true;
    }

    @Override
    public boolean mediaWebBrowserShouldStartLoadPage(MediaWebView webBrowser, String url) {
        if(delegate != null) {
            if (!delegate.shouldStartLoadPage(webBrowser, url)) {
                // A refused page means the frame can find nothing, so it is counted before the
                // load is refused.
                incNothingCounter(webBrowser);
                return false;
            }
        }
        return true;
    }

    @Override
    public void mediaWebBrowserDidLongTouch(MediaWebView webBrowser) {

    }

}
