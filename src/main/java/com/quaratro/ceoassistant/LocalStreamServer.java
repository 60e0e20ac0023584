/*
 * A small HTTP server on 127.0.0.1 that the WebView talks to. It serves the app's page from the
 * assets (/app/...), files the app registered (/local/<id>, whole or by Range, so a <video> can
 * seek) and remote previews (/remote/<id>): the remote url is fetched with the headers the
 * extractor gave, the player's Range is passed on, and the answer is streamed back. Every
 * connection answers one request and closes.
 */
package com.quaratro.ceoassistant;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalStreamServer {
    /**
     * Matches a single range only, with either bound possibly empty. A multi-range header such as
     * "bytes=0-1,5-6" does not match and gets the whole file.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Context context;
    private final ServerSocket serverSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Maps the random ids in /local/ and /remote/ URLs to their targets. The concurrent maps let
     * registrations from the caller's thread run while pool threads are looking entries up.
     */
    private final Map<String, File> localFiles = new ConcurrentHashMap<>();
    private final Map<String, RemotePreview> remotePreviews = new ConcurrentHashMap<>();

    private static final class RemotePreview {
        final String url;
        final Map<String, String> headers;
        final String fallbackMime;

        RemotePreview(String url, Map<String, String> headers, String fallbackMime) {
            this.url = url;
            this.headers = headers;
            this.fallbackMime = fallbackMime;
        }
    }

    public LocalStreamServer(Context context) throws IOException {
        this.context = context.getApplicationContext();
        // Port 0 lets the system pick a free port, and binding to the loopback address keeps the
        // server reachable only from the device itself. The chosen port is read back in baseUrl.
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // The accept loop takes one pool thread for the server's lifetime, and each accepted
        // connection is handed to another pool thread.
        pool.execute(this::acceptLoop);
    }

    public String getAppIndexUrl() {
        return baseUrl() + "/app/index.html";
    }

    public String registerLocalFile(String path) {
        // A fresh UUID is made on every call, so registering the same path twice gives two
        // different URLs.
        String id = UUID.randomUUID().toString();
        localFiles.put(id, new File(path));
        return baseUrl() + "/local/" + id;
    }

    public String registerRemotePreview(String url, Map<String, String> headers, String fallbackMime) {
        String id = UUID.randomUUID().toString();
        // A null header map becomes an empty one, so serveRemote can iterate it without a check.
        remotePreviews.put(id, new RemotePreview(url, headers != null ? headers : new HashMap<>(), fallbackMime));
        return baseUrl() + "/remote/" + id;
    }

    public void shutdown() {
        // Closing the socket makes the blocked accept throw, which ends acceptLoop. shutdownNow
        // then interrupts the pool threads.
        try { serverSocket.close(); } catch (IOException ignored) {}
        pool.shutdownNow();
    }

    public static String guessMime(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        // The extension is whatever follows the last dot, lowercased. "Clip.MP4" gives video/mp4,
        // "a.tar.gz" gives gz and so octet-stream, and a name with no dot also gives octet-stream.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "mp4": case "m4v": return "video/mp4";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            case "mov": return "video/quicktime";
            case "m4a": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "wav": return "audio/x-wav";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "gif": return "image/gif";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "json": return "application/json; charset=utf-8";
            case "csv": return "text/csv; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "md": return "text/markdown; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "apk": return "application/vnd.android.package-archive";
            default: return "application/octet-stream";
        }
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        // Exceptions from accept are ignored so that one bad connection does not stop the loop.
        // The loop itself stops once the socket is closed.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                pool.execute(() -> handle(socket));
            } catch (Exception ignored) {}
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            // ISO-8859-1 maps each byte to exactly one char, so header bytes are read without any
            // decoding error.
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            // With a request line such as "GET /local/abc?x=1 HTTP/1.1", parts[0] is the method
            // and parts[1] is the target. The query is dropped below, so the lookup uses
            // "/local/abc".
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            String range = null;
            String line;
            // Reading stops at the blank line that ends the headers. Of all the headers, only
            // Range is kept.
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            // Any method other than HEAD is answered like GET, with a body.
            boolean head = "HEAD".equals(method);
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/app/")) {
                serveAsset(out, path.substring("/app/".length()), head);
            } else if (path.startsWith("/local/") && localFiles.containsKey(path.substring("/local/".length()))) {
                serveFile(out, localFiles.get(path.substring("/local/".length())), range, head);
            } else if (path.startsWith("/remote/") && remotePreviews.containsKey(path.substring("/remote/".length()))) {
                serveRemote(out, remotePreviews.get(path.substring("/remote/".length())), range, head);
            } else {
                sendStatus(out, 404, "Not Found");
            }
        } catch (Exception ignored) {}
    }

    private void serveAsset(OutputStream out, String assetPath, boolean head) throws IOException {
        // An empty path or one containing ".." is refused, so a request can only name a file
        // inside the assets.
        if (assetPath.isEmpty() || assetPath.contains("..")) {
            sendStatus(out, 404, "Not Found");
            return;
        }
        byte[] body;
        // The whole asset is read into memory to learn its length. Assets are always answered with
        // 200 and in full, even when a Range header was sent.
        try (InputStream in = context.getAssets().open(assetPath)) {
            body = in.readAllBytes();
        } catch (FileNotFoundException e) {
            sendStatus(out, 404, "Not Found");
            return;
        }
        writeHead(out, "200 OK", guessMime(assetPath), body.length, null);
        if (!head) out.write(body);
        out.flush();
    }

    private void serveFile(OutputStream out, File file, String range, boolean head) throws IOException {
        if (!file.isFile()) {
            sendStatus(out, 404, "Not Found");
            return;
        }
        long length = file.length();
        long start = 0;
        // For an empty file, end is -1 and count is 0. A request without a range gets 200 with
        // Content-Length 0, and any range gets 416 because start >= length.
        long end = length - 1;
        boolean partial = false;
        Matcher m = range != null ? RANGE.matcher(range) : null;
        // A header of only "bytes=-" counts as no range and gets a 200 with the whole file.
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                // A suffix range asks for the last N bytes. With length 1000, "bytes=-300" gives
                // start 700 and end 999, and N larger than the file starts at 0.
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                // An open range such as "bytes=100-" keeps end at length-1. An end past the file
                // is clamped, so "bytes=0-5000" on 1000 bytes gives 0-999. Digits too long for a
                // long throw here, and the connection closes without a reply.
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            // A start at or past the end of the file, or after the end bound, cannot be served and
            // gets a 416 with the total length.
            if (start >= length || start > end) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                return;
            }
            partial = true;
        }
        // This count is the inclusive span, so "bytes=100-199" sends 100 bytes with the header
        // "Content-Range: bytes 100-199/1000".
        long count = end - start + 1;
        writeHead(out, partial ? "206 Partial Content" : "200 OK", guessMime(file.getName()), count,
                partial ? "bytes " + start + "-" + end + "/" + length : null);
        if (!head) {
            try (InputStream in = new FileInputStream(file)) {
                // Skipping to the start offset before copying is what lets a player seek without
                // receiving the earlier bytes.
                in.skipNBytes(start);
                copy(in, out, count);
            }
        }
        out.flush();
    }

    private void serveRemote(OutputStream out, RemotePreview preview, String range, boolean head) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(preview.url).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setInstanceFollowRedirects(true);
            // A HEAD from the player becomes a HEAD upstream, so no remote body is fetched.
            if (head) conn.setRequestMethod("HEAD");
            for (Map.Entry<String, String> header : preview.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // The player's Range is forwarded verbatim, and upstream answers for the same bytes.
            if (range != null) conn.setRequestProperty("Range", range);
            int code = conn.getResponseCode();
            // Upstream error codes are passed on with a generic reason. For example, a remote 403
            // reaches the player as "403 Upstream Error".
            if (code >= 400) {
                sendStatus(out, code, "Upstream Error");
                return;
            }
            String type = conn.getContentType();
            long length = conn.getContentLengthLong();
            // Only 206 gets its own reason, and other codes are labelled OK. Upstream's
            // Content-Type is preferred over the registered fallback, and its Content-Range is
            // copied so the player sees the real offsets.
            writeHead(out, code + (code == 206 ? " Partial Content" : " OK"),
                    type != null && !type.isEmpty() ? type : preview.fallbackMime, length,
                    conn.getHeaderField("Content-Range"));
            if (!head) {
                try (InputStream in = conn.getInputStream()) {
                    // An unknown length (-1) omits Content-Length and copies until upstream ends.
                    // Connection: close then marks the end of the body for the player.
                    copy(in, out, length >= 0 ? length : Long.MAX_VALUE);
                }
            }
            out.flush();
        } finally {
            conn.disconnect();
        }
    }

    private static void writeHead(OutputStream out, String status, String type, long length, String contentRange) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Connection: close\r\n");
        // A negative length leaves out Content-Length, which serveRemote relies on when upstream
        // gives no size.
        if (length >= 0) head.append("Content-Length: ").append(length).append("\r\n");
        if (contentRange != null) head.append("Content-Range: ").append(contentRange).append("\r\n");
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void sendStatus(OutputStream out, int code, String reason) throws IOException {
        // The body repeats the status text, for example "404 Not Found".
        byte[] body = (code + " " + reason).getBytes(StandardCharsets.UTF_8);
        writeHead(out, code + " " + reason, "text/plain; charset=utf-8", body.length, null);
        out.write(body);
        out.flush();
    }

    private static void copy(InputStream in, OutputStream out, long count) throws IOException {
        byte[] buf = new byte[64 * 1024];
        long left = count;
        int len;
        // Each read asks for at most what is left, so no more than count bytes are written. The
        // int cast cannot overflow because the value is bounded by the buffer size. An earlier end
        // of stream simply stops the copy.
        while (left > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
            out.write(buf, 0, len);
            left -= len;
        }
    }
}
