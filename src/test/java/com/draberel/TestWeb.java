/*
 * Runs one loopback HTTP server per JVM that serves files from a temp directory. put writes files,
 * url and the https handler route requests to the server, answer logs and serves them, and
 * requests reads the log back. start must run before anything reads the properties, which is why
 * root and url call it.
 */
package com.draberel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: one loopback HTTP server per JVM that answers with files put here. A URL handler
 * sends every https URL (the out-of-reach servers: ok.ru, vk.com, vimeo, server.example ...) to it,
 * and it is the proxy of every http URL but loopback ones, so http(s)://HOST/PATH answers with the
 * file put for HOST and PATH; url() gives loopback addresses for files put under the host "local".
 * Each request is
 * logged as "METHOD HOST/PATH?QUERY" (and the request body, if any). A "Range: bytes=N-" request
 * gets the rest of the file from byte N. State lives in system properties and files, so it is
 * shared by every Robolectric sandbox in the JVM.
 */
public final class TestWeb
{
    /**
     * The system property names hold the temp root and the port. The port also marks the server as
     * started.
     */
    private static final String ROOT = "testweb.root";
    private static final String PORT = "testweb.port";

    private TestWeb()
    {
    }

    /** Serves body for http(s)://host/path (and for url(path) when host is "local"). */
    public static void put(String host, String path, byte[] body)
    {
        try
        {
            // put("vimeo.com", "/video/1/config", ...) writes root/vimeo.com/video/1/config, the
            // path that answer later resolves.
            Path file = root().resolve(host + path);
            Files.createDirectories(file.getParent());
            Files.write(file, body);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public static void put(String host, String path, String body)
    {
        put(host, path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The loopback URL of a file put under the host "local". */
    public static String url(String path)
    {
        // The "/local" prefix makes the request map to files put under host "local".
        start();
        return "http://127.0.0.1:" + System.getProperty(PORT) + "/local" + path;
    }

    /** The requests served so far, oldest first. */
    public static List<String> requests()
    {
        try
        {
            Path log = root().resolve("requests.log");
            // Before the first request there is no log, so the result is an empty list.
            return Files.exists(log) ? Files.readAllLines(log) : Arrays.<String>asList();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static Path root()
    {
        start();
        return Paths.get(System.getProperty(ROOT));
    }

    /** Starts the server and the URL handler once per JVM. */
    public static synchronized void start()
    {
        // Checking the property instead of a static field lets other sandboxes, which see the same
        // system properties, skip a second start.
        if (System.getProperty(PORT) != null)
        {
            return;
        }
        try
        {
            Path root = Files.createTempDirectory("testweb");
            // Port 0 asks for any free port, which is read back below.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", TestWeb::answer);
            server.start();
            System.setProperty(ROOT, root.toString());
            System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
            // http URLs go to the server as proxy requests, with the absolute URL in the request
            // line.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", System.getProperty(PORT));
            // The factory can be set only once per JVM, which the guard above ensures. Returning
            // null for other protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler()
            {
                @Override
                protected URLConnection openConnection(URL url) throws IOException
                {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT),
                            "/" + url.getHost() + (url.getFile().isEmpty() ? "/" : url.getFile())).openConnection();
                }
            });
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException
    {
        Path root = Paths.get(System.getProperty(ROOT));
        // The body is read before replying so it can be logged.
        byte[] request = exchange.getRequestBody().readAllBytes();
        java.net.URI uri = exchange.getRequestURI();
        // Proxy requests carry the host in the URI, while direct ones start with "/". Both end up
        // as "HOST/PATH": url("/a.m3u8") gives "local/a.m3u8".
        String path = uri.getHost() != null ? uri.getHost() + uri.getPath() : uri.getPath().substring(1);
        // For example "GET vimeo.com/video/1/config" or "POST h/api a=1".
        String line = exchange.getRequestMethod() + " " + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "")
                + (request.length > 0 ? " " + new String(request, StandardCharsets.UTF_8) : "") + "\n";
        Files.write(root.resolve("requests.log"), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);

        Path file = root.resolve(path);
        // An unknown path gets 404 with no body (length -1).
        if (!Files.isRegularFile(file))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only open-ended ranges are honoured. "bytes=0-99" gets the whole file with 200.
        if (range != null && range.matches("bytes=\\d+-"))
        {
            // substring strips "bytes=" and the trailing "-". With a 10-byte file, "bytes=4-"
            // sends bytes 4 to 9 with "bytes 4-9/10" and status 206.
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            body = Arrays.copyOfRange(body, from, body.length);
            status = 206;
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // HEAD gets the status and headers with length -1, so no body is sent.
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head)
        {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
