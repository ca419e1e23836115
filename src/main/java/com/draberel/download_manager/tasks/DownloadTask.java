/*
 * Subclasses implement download, which calls downloadFile once per file, and deleteFiles. This
 * class runs download on a new thread for each start and keeps state and byte counters under the
 * task's own lock. The worker field acts as the run's token. pause and delete clear it, start
 * replaces it, and work and downloadFile check it under the lock before writing or changing state.
 * Progress covers only the current file, while getDownloadedSize also adds the finished files.
 * Listener calls are made outside the lock.
 */
package com.draberel.download_manager.tasks;

import com.draberel.download_manager.history.HistoryItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A download that runs on its own thread: start, pause, resume (from the bytes already on disk)
 * and delete. Only the thread of the latest start may write, so a paused or deleted run that is
 * still waiting for the network writes nothing more.
 */
public abstract class DownloadTask {
    public enum State {
        WAITING,
        DOWNLOADING,
        PAUSE,
        COMPLETE,
        ERROR
    }

    /**
     * Told of every change, on the thread that made it: the worker thread for finish and fail.
     */
    public interface DownloadTaskListener {
        void downloadTaskDidStart(DownloadTask task);

        void downloadTaskDidPause(DownloadTask task);

        void downloadTaskDidFinish(DownloadTask task);

        void downloadTaskDidFail(DownloadTask task, String errorDescription);

        void downloadTaskDidDelete(DownloadTask task);
    }

    /**
     * HttpURLConnection timeouts are in milliseconds: 15 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * One 16 KiB chunk per read. The lock is checked once per chunk, so this also sets how soon a
     * pause takes effect.
     */
    private static final int BUFFER_SIZE = 16384;

    private final String url;
    private final String filePath;
    private HistoryItem historyItem;
    private DownloadTaskListener listener;

    /**
     * Starts as WAITING and is changed only by start, pause and work.
     */
    private State state = State.WAITING;
    /**
     * The thread of the run now allowed to write; null while paused, after delete and after a run
     * ends.
     */
    private Thread worker;
    private int finishedFileCount = 0;
    private long finishedFilesSize = 0;
    /**
     * Bytes of the file being fetched, including bytes already on disk when the server resumed
     * with 206.
     */
    private long currentFileDownloaded = 0;
    /**
     * -1 until a Content-Length is known for the current file.
     */
    private long currentFileSize = -1;

    protected DownloadTask(String url, String filePath) {
        this.url = url;
        this.filePath = filePath;
    }

    /**
     * Does the work on the worker thread; returns early when downloadFile says the task stopped.
     */
    protected abstract void download() throws IOException;

    /**
     * Removes what an unfinished download left on disk.
     */
    protected abstract void deleteFiles();

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public HistoryItem getHistoryItem() {
        return historyItem;
    }

    public void setHistoryItem(HistoryItem historyItem) {
        this.historyItem = historyItem;
    }

    public void setListener(DownloadTaskListener listener) {
        this.listener = listener;
    }

    public synchronized State getState() {
        return state;
    }

    /**
     * Bytes on disk so far.
     */
    public synchronized long getDownloadedSize() {
        return finishedFilesSize + currentFileDownloaded;
    }

    /**
     * How many downloadFile calls of this task finished their file.
     */
    protected synchronized int getFinishedFileCount() {
        return finishedFileCount;
    }

    /**
     * Percent done, or -1 while the size is unknown.
     */
    public synchronized int getProgress() {
        // COMPLETE reports 100 even when the size was never known.
        if (state == State.COMPLETE) {
            return 100;
        }
        // For example, 2,500,000 of 10,000,000 bytes gives 25. Multiplying by 100 before dividing
        // keeps small fractions from rounding to 0.
        return currentFileSize > 0 ? (int) (currentFileDownloaded * 100 / currentFileSize) : -1;
    }

    /**
     * Starts a waiting task; a paused or failed one continues.
     */
    public void start() {
        Thread thread;
        synchronized (this) {
            // A running or finished task ignores start, so repeated taps never spawn a second
            // thread. WAITING, PAUSE and ERROR all begin a new run.
            if (state == State.DOWNLOADING || state == State.COMPLETE) {
                return;
            }
            state = State.DOWNLOADING;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            });
            // Set under the lock before the thread starts, so the new thread sees itself as the
            // worker and any older thread fails its check.
            worker = thread;
        }
        if (listener != null) {
            // The start event fires on the caller's thread, before the worker runs.
            listener.downloadTaskDidStart(this);
        }
        thread.start();
    }

    public void resume() {
        start();
    }

    public void pause() {
        synchronized (this) {
            if (state != State.DOWNLOADING) {
                return;
            }
            state = State.PAUSE;
            // Clearing the worker is what stops the thread. It notices at its next chunk or when
            // download returns, and writes nothing more.
            worker = null;
        }
        if (listener != null) {
            listener.downloadTaskDidPause(this);
        }
    }

    /**
     * Stops the task; the files of an unfinished download are removed, a finished one stays.
     */
    public void delete() {
        boolean complete;
        synchronized (this) {
            // Works in any state. With no running thread, only the files and the listener are
            // affected.
            worker = null;
            complete = (state == State.COMPLETE);
        }
        if (!complete) {
            deleteFiles();
        }
        if (listener != null) {
            listener.downloadTaskDidDelete(this);
        }
    }

    private void work() {
        String error = null;
        try {
            download();
        } catch (Exception e) {
            error = e.toString();
        }
        synchronized (this) {
            // A superseded thread ends without a state change or event, even when its download
            // returned normally.
            if (worker != Thread.currentThread()) {
                return; // paused or deleted: that call told the listener
            }
            worker = null;
            state = (error == null ? State.COMPLETE : State.ERROR);
        }
        if (listener != null) {
            if (error == null) {
                listener.downloadTaskDidFinish(this);
            } else {
                listener.downloadTaskDidFail(this, error);
            }
        }
    }

    /**
     * Downloads url into file, asking only for the bytes not yet there (Range request); a server
     * that sends the whole file again overwrites it. Returns false when the task stopped meanwhile.
     */
    protected boolean downloadFile(String url, File file) throws IOException {
        // File.length is 0 for a file that does not exist, so a first attempt sends no Range
        // header.
        long existing = file.length();
        HttpURLConnection connection = openConnection(url, existing);
        try {
            // Only 206 appends. A 200 answer means the full body, so the file is rewritten from
            // byte 0.
            boolean append = (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
            String length = connection.getHeaderField("Content-Length");
            // The token is checked before the counters change, so a superseded run cannot reset
            // the progress of the newer one.
            synchronized (this) {
                if (worker != Thread.currentThread()) {
                    return false;
                }
                currentFileDownloaded = (append ? existing : 0);
                // Content-Length counts only the bytes sent, so the existing part is added: 4,000
                // bytes on disk plus a 6,000-byte 206 body gives 10,000.
                currentFileSize = (length == null ? -1 : currentFileDownloaded + Long.parseLong(length));
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Writing and counting happen as one step under the lock, so a pause never
                    // leaves a chunk written but uncounted, and no chunk follows the pause.
                    synchronized (this) {
                        if (worker != Thread.currentThread()) {
                            return false;
                        }
                        out.write(buffer, 0, count);
                        currentFileDownloaded += count;
                    }
                }
            } finally {
                // An early return inside the loop still closes both streams and disconnects
                // through these finally blocks.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        // Checked once more after the streams close, so a pause during the last read does not
        // count the file as finished.
        synchronized (this) {
            if (worker != Thread.currentThread()) {
                return false;
            }
            finishedFileCount++;
            // The file's bytes move from the current counter to the finished total, leaving
            // getDownloadedSize unchanged.
            finishedFilesSize += currentFileDownloaded;
            currentFileDownloaded = 0;
            return true;
        }
    }

    /**
     * Opens url from byte "from" on; fails with the HTTP status unless the answer is 2xx.
     */
    protected HttpURLConnection openConnection(String url, long from) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // from 0 asks for the whole file. For example, from 4000 sends "bytes=4000-", an
        // open-ended range.
        if (from > 0) {
            connection.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int code = connection.getResponseCode();
        // Integer division groups codes by hundreds: 200 and 206 pass, while 304, 416 or 500
        // throw.
        if (code / 100 != 2) {
            String message = "HTTP " + code + " " + connection.getResponseMessage();
            // Disconnected before throwing, since the caller gets only the exception and never the
            // connection.
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }
}
