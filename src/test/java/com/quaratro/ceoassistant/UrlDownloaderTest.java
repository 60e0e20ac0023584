/*
 * Tests the downloader bridge against a local HTTP server from DeviceHost.serve, which hosts a
 * 4-second mp4 and logs each request's headers into requests. The tests cover engine status, video
 * info with a cookie file and preview, a trimmed download, cancelling a throttled download, and
 * the engine update. servedVideo sets clip, so it must run before any byte comparison against
 * clip.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaratro.ceoassistant.host.DeviceHost;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UrlDownloaderTest extends BridgeTestBase {
    /**
     * The server's threads add to this list while the test thread reads and clears it, so it needs
     * a concurrent list.
     */
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private File clip;

    /** Serves a 4-second mp4 (made by ffmpeg) on 127.0.0.1 and answers its address. */
    private String servedVideo(int bytesPerSecond) throws Exception {
        File root = Files.createTempDirectory("served").toFile();
        clip = video(new File(root, "clip.mp4"), "320x240", 4);
        // At 0 the file is sent in 64 KiB chunks without pause; above 0 the server sends
        // bytesPerSecond/10 bytes every 100 ms.
        return DeviceHost.serve(root, bytesPerSecond, requests) + "/clip.mp4";
    }

    @Test
    public void statusReportsTheEngine() throws Exception {
        launchWithPage();
        JSONObject status = call("getStatus").getJSONObject("data");
        assertTrue(status.getBoolean("ready"));
        assertEquals("yt-dlp ready", status.getString("engineVersion"));
        assertEquals("1.0.2", status.getString("versionName"));
        assertTrue(status.getJSONObject("metrics").getLong("totalRamBytes") > 0);
    }

    @Test
    public void fetchVideoInfoDescribesAndPreviews() throws Exception {
        launchWithPage();
        String url = servedVideo(0);
        File cookies = tempFile("cookies.txt", ("# Netscape HTTP Cookie File\n127.0.0.1\tFALSE\t/\tFALSE\t0\tsession\tabc123\n").getBytes());
        // pickCookieFile is posted without waiting, so pick can answer the picker before the reply
        // is awaited.
        String reqId = post("pickCookieFile", new JSONObject());
        pick(cookies);
        String cookiePath = await(reqId).getJSONObject("data").getString("path");

        // The URL is padded with spaces; webpageUrl must equal the bare URL, so the input is
        // trimmed.
        JSONObject info = call("fetchVideoInfo", new JSONObject().put("url", " " + url + " ").put("cookieFilePath", cookiePath)).getJSONObject("data");
        assertEquals("clip", info.getString("title"));
        assertEquals("generic", info.getString("platformKey"));
        assertEquals(url, info.getString("webpageUrl"));
        assertEquals(new JSONArray("[1080,720,480,360]").toString(), info.getJSONArray("availableHeights").toString());
        // The picked cookie has to reach the server in a Cookie request header.
        assertTrue(requests.stream().anyMatch(h -> h.getOrDefault("Cookie", "").contains("session=abc123")));

        requests.clear();
        byte[] preview = new URL(info.getString("previewUrl")).openStream().readAllBytes();
        // The preview URL must serve exactly the bytes of the served clip.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), preview);

        JSONObject missing = call("fetchVideoInfo", new JSONObject().put("url", url.replace("clip.mp4", "gone.mp4")));
        assertFalse(missing.getBoolean("ok"));
        // gone.mp4 is not in the served folder, so the server answers 404, and that status must
        // appear in the error text; the error is also the assertion message.
        assertTrue(missing.getString("error"), missing.getString("error").contains("404"));
    }

    @Test
    public void downloadVideoLandsProbedAndTrimmed() throws Exception {
        launchWithPage();
        String url = servedVideo(0);
        JSONObject video = call("downloadVideo", new JSONObject().put("url", url).put("title", "My clip")
                .put("maxHeight", 720).put("keepAudio", false)
                .put("useTrim", true).put("startSeconds", 1.0).put("endSeconds", 3.0)).getJSONObject("data");
        File file = new File(video.getString("filePath"));
        // Downloads land in filesDir/Downloads, named from the title with spaces turned to
        // underscores plus a number.
        assertEquals(new File(activity.getFilesDir(), "Downloads"), file.getParentFile());
        assertTrue(file.getName().matches("My_clip_\\d+\\.mp4"));
        assertEquals(320, video.getInt("width"));
        // Trimming from 1 s to 3 s leaves about 2 s, allowed to be off by half a second.
        assertEquals(2.0, video.getDouble("duration"), 0.5);
        assertTrue(events("progress").stream().anyMatch(p -> p.optDouble("percent") == 100.0));
    }

    @Test
    public void cancelTaskStopsASlowDownload() throws Exception {
        launchWithPage();
        // At 20000 bytes per second the server sends 2000 bytes every 100 ms, so the download is
        // still running when the cancel arrives.
        String url = servedVideo(20_000);
        String reqId = post("downloadVideo", new JSONObject().put("url", url).put("title", "slow"));
        // The loop waits until the server has seen a request, so the cancel hits a transfer that
        // has started.
        while (requests.isEmpty()) {
            Thread.sleep(20);
            drain();
        }
        Thread.sleep(1500);
        call("cancelTask");
        // A cancelled job ends with the error "CANCELLED" instead of data.
        assertEquals("CANCELLED", await(reqId).getString("error"));
    }

    @Test
    public void updateYtDlpInstallsTheServedReleaseOnce() throws Exception {
        launchWithPage();
        JSONObject first = call("updateYtDlp").getJSONObject("data");
        assertEquals("Downloader engine updated successfully!", first.getString("message"));
        assertEquals("2024.09.27", first.getJSONObject("status").getString("engineVersion"));
        // A second update finds nothing newer, and fetchVideoInfo afterwards shows the newly
        // installed engine still works.
        assertEquals("Engine is already on the latest version.", call("updateYtDlp").getJSONObject("data").getString("message"));
        assertEquals("clip", call("fetchVideoInfo", new JSONObject().put("url", servedVideo(0))).getJSONObject("data").getString("title"));
    }
}
