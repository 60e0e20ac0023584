/*
 * Host stand-in (test class path only): plays the device's part that Robolectric lacks, for the
 * tests and the start alike. It points the app's nativeLibraryDir at stubs/native (launchers of this
 * machine's python3 and ffmpeg), gives the stand-in device this machine's real memory and disk
 * figures, and serves the update server's stand-in folder (stubs/update-server) on 127.0.0.1,
 * naming it in the app's update-feed setting. It also stands in for yt-dlp's release server: it
 * serves the feed in stubs/yt-dlp-release (its asset link made absolute) beside the yt-dlp that the
 * library installed and runs, and routes the library's stable channel there.
 */
package com.quaratro.ceoassistant.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.quaratro.ceoassistant.AppUpdateChecker;
import com.sun.net.httpserver.HttpServer;
import com.yausername.youtubedl_android.YoutubeDL;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

public final class DeviceHost {
    /** The folder that holds stubs/ (Maven runs from the project folder). */
    public static final File PROJECT = new File(System.getProperty("user.dir"));
    private static String updateServerUrl;
    private static String ytDlpReleaseUrl;

    private DeviceHost() {
    }

    /** Call before launching MainActivity. */
    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File(PROJECT, "stubs/native").getAbsolutePath();

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        Map<String, Long> meminfo = readMeminfo();
        memory.totalMem = meminfo.getOrDefault("MemTotal", 0L);
        memory.availMem = meminfo.getOrDefault("MemAvailable", 0L);
        memory.threshold = memory.totalMem / 20;
        memory.lowMemory = memory.availMem < memory.threshold;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        File disk = new File(PROJECT.getAbsolutePath());
        int block = 4096;
        ShadowStatFs.registerStats(Environment.getDataDirectory().getPath(),
                (int) (disk.getTotalSpace() / block), (int) (disk.getFreeSpace() / block), (int) (disk.getUsableSpace() / block));

        synchronized (DeviceHost.class) {
            if (updateServerUrl == null) updateServerUrl = serve(new File(PROJECT, "stubs/update-server"), 0, null);
            if (ytDlpReleaseUrl == null) {
                File feedFolder = Files.createTempDirectory("yt-dlp-release").toFile();
                // The asset is the yt-dlp that the library installed and runs.
                ytDlpReleaseUrl = serve(path -> path.equals("/yt-dlp") ? ReflectionHelpers.getStaticField(YoutubeDL.class, "ytdlpPath")
                        : new File(feedFolder, path), 0, null);
                JSONObject feed = new JSONObject(Files.readString(new File(PROJECT, "stubs/yt-dlp-release/latest.json").toPath()));
                JSONObject asset = feed.getJSONArray("assets").getJSONObject(0);
                asset.put("browser_download_url", ytDlpReleaseUrl + "/" + asset.getString("browser_download_url"));
                Files.writeString(new File(feedFolder, "latest.json").toPath(), feed.toString());
            }
        }
        System.setProperty(AppUpdateChecker.FEED_URL_PROPERTY, updateServerUrl + "/latest.json");
        ReflectionHelpers.setField(YoutubeDL.UpdateChannel.class, YoutubeDL.UpdateChannel._STABLE, "apiUrl", ytDlpReleaseUrl + "/latest.json");
    }

    /**
     * Serves a folder on 127.0.0.1 and answers its base address. bytesPerSecond above 0 slows the
     * answers down; requestHeaders, when given, receives each request's headers.
     */
    public static String serve(File root, int bytesPerSecond, List<Map<String, String>> requestHeaders) throws Exception {
        return serve(path -> new File(root, path), bytesPerSecond, requestHeaders);
    }

    /** Serves the file that files gives for each request path (a missing one answers 404). */
    private static String serve(Function<String, File> files, int bytesPerSecond, List<Map<String, String>> requestHeaders) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            if (requestHeaders != null) {
                Map<String, String> headers = new HashMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, String.join(",", v)));
                requestHeaders.add(headers);
            }
            File file = exchange.getRequestURI().getPath().contains("..") ? null : files.apply(exchange.getRequestURI().getPath());
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", Files.probeContentType(file.toPath()) != null
                    ? Files.probeContentType(file.toPath()) : "application/octet-stream");
            exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : file.length());
            try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
                byte[] buf = new byte[bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : 64 * 1024];
                int len;
                while (!"HEAD".equals(exchange.getRequestMethod()) && (len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    if (bytesPerSecond > 0) Thread.sleep(100);
                }
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Map<String, Long> readMeminfo() throws Exception {
        Map<String, Long> values = new HashMap<>();
        for (String line : Files.readAllLines(new File("/proc/meminfo").toPath())) {
            String[] parts = line.split("[:\\s]+");
            if (parts.length >= 2) values.put(parts[0], Long.parseLong(parts[1]) * 1024);
        }
        return values;
    }
}
