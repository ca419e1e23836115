/*
 * Downloads an HLS playlist as local files. The first download call reads the remote playlist
 * once: it follows a master playlist's first variant, collects absolute segment URLs and builds
 * the local playlist lines. Segments are then fetched in index order into the task's folder, and
 * video.m3u8 is written last. segmentUrls and localPlaylistLines are shared with getProgress and
 * are published together under the object's lock.
 */
package com.draberel.download_manager.tasks.m3u8;

import com.draberel.android_tools.HttpRequest;
import com.draberel.android_tools.UrlTools;
import com.draberel.download_manager.tasks.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads an HLS stream into the folder given as its path: each segment of the playlist (of a
 * master playlist's first variant) as a numbered file, then video.m3u8 naming those files.
 */
public class M3u8DownloadTask extends DownloadTask {
    private static final String PLAYLIST_FILE_NAME = "video.m3u8";

    /**
     * Stays null until readPlaylist succeeds, which getProgress reads as "not yet known" and
     * download reads as "playlist still to be fetched".
     */
    private ArrayList<String> segmentUrls = null;
    /**
     * Same length as the remote media playlist, with each segment URI swapped for its local file
     * name.
     */
    private ArrayList<String> localPlaylistLines = null;

    public M3u8DownloadTask(String url, String folderPath) {
        super(url, folderPath);
    }

    /**
     * Percent of the segments done, -1 before the playlist is read.
     */
    @Override
    public synchronized int getProgress() {
        // Integer division rounds down: 3 finished files of 8 segments give 300 / 8 = 37.
        return segmentUrls == null ? -1 : getFinishedFileCount() * 100 / segmentUrls.size();
    }

    @Override
    protected void download() throws IOException {
        // A task run again keeps the lists it already built, so the remote playlist is read once
        // per task object.
        if (segmentUrls == null) {
            readPlaylist();
        }
        File folder = new File(getFilePath());
        folder.mkdirs();
        // Starting at the finished-file count assumes segments finish strictly in index order, so
        // a resumed task skips the first N entries.
        for (int i = getFinishedFileCount(); i < segmentUrls.size(); i++) {
            // A false result ends the run before the playlist is written, so video.m3u8 appears
            // only after every segment download returned true.
            if (!downloadFile(segmentUrls.get(i), new File(folder, segmentFileName(i, segmentUrls.get(i))))) {
                return;
            }
        }

        StringBuilder playlist = new StringBuilder();
        for (String line : localPlaylistLines) {
            playlist.append(line).append('\n');
        }
        // FileOutputStream truncates an earlier video.m3u8, and the finally block closes it even
        // when the write throws.
        OutputStream out = new FileOutputStream(new File(folder, PLAYLIST_FILE_NAME));
        try {
            out.write(playlist.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    protected void deleteFiles() {
        File folder = new File(getFilePath());
        // listFiles gives null when the folder does not exist, and only the folder's direct
        // entries are deleted before the folder itself.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    /**
     * Reads the playlist (for a master playlist, its first variant) into the segment URLs and
     * the lines of the local playlist, where each segment URI is the local file name.
     */
    private void readPlaylist() throws IOException {
        String playlistUrl = getUrl();
        String text = downloadText(playlistUrl);
        // Only a master playlist carries #EXT-X-STREAM-INF, so plain media playlists skip the
        // variant step.
        if (text.contains("#EXT-X-STREAM-INF")) {
            String variant = null;
            boolean streamInf = false;
            // The first non-blank, non-tag line after any STREAM-INF tag is taken. streamInf is
            // never reset, so later variants are never reached.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    streamInf = true;
                } else if (streamInf && line.length() > 0 && !line.startsWith("#")) {
                    variant = line;
                    break;
                }
            }
            if (variant == null) {
                throw new IOException("No variant stream in " + playlistUrl);
            }
            playlistUrl = new URL(new URL(playlistUrl), variant).toString();
            text = downloadText(playlistUrl);
        }

        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> lines = new ArrayList<>();
        // Tags and blank lines are copied untrimmed, and only URI lines are replaced.
        for (String line : text.split("\r?\n")) {
            String uri = line.trim();
            if (uri.length() > 0 && !uri.startsWith("#")) {
                String segmentUrl = new URL(new URL(playlistUrl), uri).toString();
                // urls.size() before the add is this segment's zero-based index, so the name
                // matches what download computes for the same position: the first segment becomes
                // "0.<ext>".
                lines.add(segmentFileName(urls.size(), segmentUrl));
                urls.add(segmentUrl);
            } else {
                lines.add(line);
            }
        }
        if (urls.isEmpty()) {
            throw new IOException("No segments in " + playlistUrl);
        }
        // Both lists are assigned only when complete and together under the lock getProgress
        // holds, so progress never sees a half-built list.
        synchronized (this) {
            localPlaylistLines = lines;
            segmentUrls = urls;
        }
    }

    private static String segmentFileName(int index, String segmentUrl) {
        String extension = UrlTools.getFileNameExtensionFromUrl(segmentUrl);
        // When UrlTools gives an empty extension, the name falls back to "ts": index 4 becomes
        // "4.ts".
        return index + "." + (extension.length() > 0 ? extension : "ts");
    }

    private String downloadText(String url) throws IOException {
        // The connection is disconnected in finally even when reading the text throws.
        HttpURLConnection connection = openConnection(url, 0);
        try {
            return HttpRequest.readText(connection);
        } finally {
            connection.disconnect();
        }
    }
}
