/*
 * Tests the app's local HTTP server: the page HTML it serves to the WebView, a picked file served
 * through its mediaUrl both whole and by byte range, 404s for unknown paths, and a remote preview
 * relayed with caller-given headers. Requests go through HttpURLConnection from the test thread.
 * The remote side is a DeviceHost.serve folder that records each request's headers.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quaratro.ceoassistant.host.DeviceHost;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class LocalStreamServerTest extends BridgeTestBase {

    /**
     * Only sets Range when one is given; nothing is sent until a response method is called.
     */
    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) conn.setRequestProperty("Range", range);
        return conn;
    }

    @Test
    public void servesThePageAndRegisteredFiles() throws Exception {
        launchWithPage();
        HttpURLConnection page = open(shadowOf(webView).getLastLoadedUrl(), null);
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        String html = new String(page.getInputStream().readAllBytes());
        // The served page must contain both ends of the bridge: the postMessage call and the
        // __onHostMessage handler.
        assertTrue(html.contains("AndroidBridge.postMessage") && html.contains("__onHostMessage"));

        // Byte i holds i mod 256, so any returned slice shows which offsets it came from.
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        String reqId = post("pickSingleFile", new JSONObject().put("includeMediaUrl", true));
        pick(tempFile("sample.mp4", content));
        String mediaUrl = await(reqId).getJSONObject("data").getString("mediaUrl");

        HttpURLConnection whole = open(mediaUrl, null);
        assertEquals(200, whole.getResponseCode());
        // The type follows the .mp4 name of the picked file.
        assertEquals("video/mp4", whole.getContentType());
        assertArrayEquals(content, whole.getInputStream().readAllBytes());

        // An inclusive range of 100-199 returns 100 bytes with status 206; copyOfRange's end of
        // 200 is exclusive.
        HttpURLConnection part = open(mediaUrl, "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), part.getInputStream().readAllBytes());
        // A suffix range of -10 means the last ten bytes: 990-999 of 1000.
        HttpURLConnection tail = open(mediaUrl, "bytes=-10");
        assertEquals("bytes 990-999/1000", tail.getHeaderField("Content-Range"));

        assertEquals(404, open(mediaUrl + "x", null).getResponseCode());
        // An unknown token under /local/ and a missing page under /app/ both answer 404.
        assertEquals(404, open(mediaUrl.replaceAll("/local/.*", "/app/missing.html"), null).getResponseCode());
    }

    @Test
    public void remotePreviewIsFetchedWithItsHeaders() throws Exception {
        launchWithPage();
        File root = Files.createTempDirectory("remote").toFile();
        Files.write(new File(root, "thumb.jpg").toPath(), "jpeg-bytes".getBytes());
        List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
        String remote = DeviceHost.serve(root, 0, requests) + "/thumb.jpg";

        // A separate server instance, shut down in finally so its port is released even when an
        // assertion fails.
        LocalStreamServer server = new LocalStreamServer(activity);
        try {
            // The local URL must relay the remote bytes under the given content type and pass the
            // Referer header on to the remote request.
            String local = server.registerRemotePreview(remote, Map.of("Referer", "https://site.example/"), "image/jpeg");
            HttpURLConnection conn = open(local, null);
            assertEquals(200, conn.getResponseCode());
            assertEquals("image/jpeg", conn.getContentType());
            assertEquals("jpeg-bytes", new String(conn.getInputStream().readAllBytes()));
            assertEquals("https://site.example/", requests.get(0).get("Referer"));
        } finally {
            server.shutdown();
        }
    }
}
