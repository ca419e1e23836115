/*
 * Sends one HTTP request and reports the answer through a callback. The setters configure the
 * method, timeout and user agent before sending, because send reads those fields on the worker
 * thread. sendAsynchronously runs send on a new thread and posts the resulting HttpResponse to the
 * main looper. send never throws: failures become code -1 with null text, and only a 2xx answer
 * has its body read through readText. cancel may be called from any thread; the volatile flag
 * suppresses the callback, and the volatile connection lets cancel disconnect a request in flight.
 */
package com.draberel.android_tools;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP request sent on a background thread. The answer is handed to the callback on the main
 * looper, always as a response: code -1 when no connection was made, text only for a 2xx answer.
 */
public class HttpRequest {

    public interface HttpResponseEvent {
        void responseDidReceive(HttpResponse response);
    }

    public static class HttpResponse {
        private final int responseCode;
        private final String text;

        HttpResponse(int responseCode, String text) {
            this.responseCode = responseCode;
            this.text = text;
        }

        /**
         * The HTTP status code, -1 when the request failed before an answer.
         */
        public int getResposeCode() {
            return responseCode;
        }

        /**
         * The body of a 2xx answer, null otherwise.
         */
        public String getText() {
            return text;
        }
    }

    /**
     * Group 1 captures the charset value up to a quote, semicolon or whitespace: "text/html;
     * charset=\"UTF-8\"" gives UTF-8.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final String url;
    private String method = "GET";
    private int timeout = 30000;
    private String userAgent = null;
    /**
     * Volatile because cancel writes it on the caller's thread, while the posted callback reads it
     * on the main thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Set only while send holds an open connection, so that cancel can disconnect it from another
     * thread.
     */
    private volatile HttpURLConnection connection = null;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Connect and read timeout in milliseconds.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void sendAsynchronously(final HttpResponseEvent event) {
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread calls this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpResponse response = send();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancelled is checked at delivery time, so a cancel made after the
                        // response arrived but before the post ran still suppresses the callback.
                        if (!cancelled && event != null) {
                            event.responseDidReceive(response);
                        }
                    }
                });
            }
        }, "HttpRequest").start();
    }

    /**
     * No callback follows a cancel; a running connection is closed.
     */
    public void cancel() {
        cancelled = true;
        // The field is read once into a local, because send may set it to null between the check
        // and the disconnect call.
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private HttpResponse send() {
        // The value -1 remains when openConnection, the setup or getResponseCode throws, for
        // example on an unknown host or a connect timeout.
        int code = -1;
        String text = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                conn.setRequestMethod(method);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                if (userAgent != null) {
                    conn.setRequestProperty("User-Agent", userAgent);
                }
                code = conn.getResponseCode();
                // Integer division keeps only 200 to 299: 204 / 100 is 2, and 301 / 100 is 3.
                if (code / 100 == 2) {
                    text = readText(conn);
                }
            } finally {
                // Disconnecting and clearing the field happen on every path, including a body read
                // that throws; in that case code stays set and text stays null.
                conn.disconnect();
                connection = null;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        return new HttpResponse(code, text);
    }

    /**
     * The connection's body as text, in the charset its Content-Type names (UTF-8 without one).
     */
    public static String readText(HttpURLConnection conn) throws IOException {
        String charset = "UTF-8";
        String contentType = conn.getContentType();
        if (contentType != null) {
            Matcher m = CHARSET_PATTERN.matcher(contentType);
            if (m.find()) {
                // The named charset is used as written; an unsupported name makes toString throw
                // UnsupportedEncodingException, an IOException, to the caller.
                charset = m.group(1);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws for an error status, which is why send calls this only for a 2xx
        // code.
        InputStream in = conn.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return out.toString(charset);
    }
}
