/*
 * Runs HttpFileDownloadTask and M3u8DownloadTask directly, without UI, against TestWeb's loopback
 * pages and one JDK HttpServer made inside a test. Each test makes a task for a path under the
 * app's files folder, drives it to an end state through run(), then checks the bytes on disk, the
 * reported size and progress, and which requests were made.
 */
package com.draberel.download_manager;

import com.draberel.TestWeb;
import com.draberel.download_manager.tasks.DownloadTask;
import com.draberel.download_manager.tasks.HttpFileDownloadTask;
import com.draberel.download_manager.tasks.m3u8.M3u8DownloadTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static com.draberel.download_manager.tasks.DownloadTask.State.COMPLETE;
import static com.draberel.download_manager.tasks.DownloadTask.State.ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules the downloads rest on: resume, the stream's local playlist, the error state. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest
{
    private static File file(String name)
    {
        // Paths sit in the files folder of the Robolectric application, which a test writes to
        // directly.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Starts (or resumes) the task and waits until it ends. */
    private static void run(DownloadTask task, DownloadTask.State end) throws InterruptedException
    {
        // Used for both the first run and a retry: the third test runs the same task twice.
        task.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls until the task leaves DOWNLOADING. If it is still downloading at the deadline, the
        // assertion fails and shows that state.
        while (task.getState() == DownloadTask.State.DOWNLOADING && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20);
        }
        assertEquals(end, task.getState());
    }

    @Test
    public void resumeAsksOnlyForBytesNotOnDiskUnlessTheServerSendsAll() throws Exception
    {
        // The server holds 10 bytes and the disk already holds "abcd", so only the bytes from
        // offset 4, "456789", are fetched and appended.
        TestWeb.put("local", "/movie.bin", "0123456789");
        File file = file("movie.bin");
        Files.write(file.toPath(), "abcd".getBytes());
        DownloadTask task = new HttpFileDownloadTask(TestWeb.url("/movie.bin"), file.getPath());
        run(task, COMPLETE);
        assertEquals("abcd456789", read(file));
        // The downloaded size counts the bytes already on disk: 4 + 6 = 10.
        assertEquals(10, task.getDownloadedSize());

        // Port 0 picks a free port. This server ignores any range and answers 200 with all 5
        // bytes, so the task must overwrite: "whole" replaces "abcd456789".
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("whole".getBytes());
            exchange.close();
        });
        server.start();
        task = new HttpFileDownloadTask("http://127.0.0.1:" + server.getAddress().getPort() + "/x", file.getPath());
        run(task, COMPLETE);
        server.stop(0);
        assertEquals("whole", read(file));
        assertEquals(100, task.getProgress());
    }

    @Test
    public void streamTakesFirstVariantAndItsPlaylistNamesTheLocalSegments() throws Exception
    {
        // The master playlist has two variants, and only the first one, low, is followed.
        TestWeb.put("local", "/tv/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2\nhigh/index.m3u8\n");
        // The variant uses CRLF endings and three kinds of reference: a path relative to its own
        // folder, a root path with a query, and a full address.
        TestWeb.put("local", "/tv/low/index.m3u8", "#EXTM3U\r\n#EXTINF:2,\r\na.ts\r\n#EXTINF:2,\r\n/local/tv/b.aac?t=1\r\n"
                + "#EXTINF:2,\r\n" + TestWeb.url("/tv/c") + "\r\n#EXT-X-ENDLIST\r\n");
        TestWeb.put("local", "/tv/low/a.ts", "A");
        TestWeb.put("local", "/tv/b.aac", "B");
        TestWeb.put("local", "/tv/c", "C");
        // The path serves as the output folder even though its name ends in .m3u8.
        File folder = file("tv.m3u8");
        DownloadTask task = new M3u8DownloadTask(TestWeb.url("/tv/master.m3u8"), folder.getPath());
        run(task, COMPLETE);

        // Segments are saved in order as index plus extension: a.ts gives 0.ts and b.aac gives
        // 1.aac. "c" has no extension and gives 2.ts.
        assertEquals("ABC", read(new File(folder, "0.ts")) + read(new File(folder, "1.aac")) + read(new File(folder, "2.ts")));
        // The local playlist keeps its tags but uses LF endings and the local segment names.
        assertEquals("#EXTM3U\n#EXTINF:2,\n0.ts\n#EXTINF:2,\n1.aac\n#EXTINF:2,\n2.ts\n#EXT-X-ENDLIST\n",
                read(new File(folder, "video.m3u8")));
        // The second variant's playlist is never requested.
        assertFalse(TestWeb.requests().contains("GET local/tv/high/index.m3u8"));
        assertEquals(100, task.getProgress());
    }

    @Test
    public void failedDownloadIsAnErrorToRetryAndDeleteKeepsOnlyFinishedFiles() throws Exception
    {
        File file = file("late.mp4");
        DownloadTask task = new HttpFileDownloadTask(TestWeb.url("/late.mp4"), file.getPath());
        // Nothing is served at /late.mp4 yet, so the task ends in ERROR with no bytes and leaves
        // no file.
        run(task, ERROR);
        assertEquals(0, task.getDownloadedSize());
        assertFalse(file.exists());
        TestWeb.put("local", "/late.mp4", "video");
        // The same task, started again once the file is served, completes.
        run(task, COMPLETE);
        // Deleting a completed single-file task leaves the finished file on disk.
        task.delete();
        assertEquals("video", read(file));

        // The second segment is never served, so the stream stops partway through.
        TestWeb.put("local", "/cut/index.m3u8", "#EXTM3U\none.ts\ngone.ts\n");
        TestWeb.put("local", "/cut/one.ts", "1");
        File folder = file("cut");
        task = new M3u8DownloadTask(TestWeb.url("/cut/index.m3u8"), folder.getPath());
        // The failed segment ends the task in ERROR, while the first segment already saved as 0.ts
        // stays.
        run(task, ERROR);
        assertEquals("[0.ts]", java.util.Arrays.toString(folder.list()));
        // Deleting the unfinished stream removes its whole folder.
        task.delete();
        assertFalse(folder.exists());
    }
}
