/*
 * Wraps the youtubedl-android library and its bundled FFmpeg to inspect a media URL, download one
 * rendition of it, and pull MP3 audio out of a downloaded file. Everything is static, and every
 * public entry point calls ensureInitialized first, so the library is set up once per process;
 * initAsync only starts that work early on a background thread. fetchVideoInfo runs the extractor
 * in JSON-dump mode, picks a playable entry and format, registers thumbnail and preview URLs with
 * a LocalStreamServer, and returns a compact JSON payload. downloadVideoFile turns a spec object
 * into extractor options and reports progress through ProgressCallback. Static fields track the
 * one running extractor process id and FFmpeg process so cancelActiveDownload can stop whichever
 * is active.
 */
package com.quaratro.ceoassistant;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UrlDownloaderAdapter {
    private static final String TAG = "UrlDownloaderDirect";
    /**
     * Written only inside the LOCK block and read without it; volatile makes the fast-path check
     * in ensureInitialized see a completed init from another thread.
     */
    private static volatile boolean initialized = false;
    /**
     * Message of the last failed init, cleared on success; fetchVideoInfo puts it into its
     * exception text.
     */
    private static volatile String initError = null;
    private static final Object LOCK = new Object();

    /**
     * Raised by cancelActiveDownload and reset at the start of each fetch or download;
     * downloadVideoFile checks it after the extractor returns, to tell a cancel apart from a
     * normal finish.
     */
    private static volatile boolean cancelled = false;
    /**
     * Id passed to the extractor's execute call, so a cancel can target that process; it is set
     * just before execute and cleared in finally, leaving null whenever nothing runs.
     */
    private static volatile String activeProcessId = null;
    /**
     * Set only while tryExtractMp3WithFfmpeg is waiting on its child process, so a cancel can
     * destroy it.
     */
    private static volatile Process activeFfmpegProc = null;

    public static boolean isUrlDownloaderEnabled() {
        return true;
    }

    /**
     * Fire-and-forget: failures surface only through isInitialized and getInitError, and a later
     * ensureInitialized call retries because initialized stays false.
     */
    public static void initAsync(Context context) {
        new Thread(() -> ensureInitialized(context)).start();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getInitError() {
        return initError;
    }

    /**
     * Double-checked locking: the unlocked check skips the monitor once init has succeeded, and
     * the second check inside the lock stops two racing threads from initialising the library
     * twice.
     */
    public static void ensureInitialized(Context context) {
        if (initialized) return;
        synchronized (LOCK) {
            if (initialized) return;
            try {
                YoutubeDL.getInstance().init(context);
                FFmpeg.getInstance().init(context);
                // Set only after both inits return, so a failure in the FFmpeg init leaves the
                // whole adapter uninitialised and a later call retries both.
                initialized = true;
                initError = null;
                Log.i(TAG, "YoutubeDL + FFmpeg initialized on Android");
            } catch (Throwable error) {
                initError = error.getMessage();
                Log.e(TAG, "Engine init failed", error);
            }
        }
    }

    /**
     * Returns a readable label rather than throwing: a placeholder when the version lookup fails
     * or yields null.
     */
    public static String getEngineVersion(Context context) {
        ensureInitialized(context);
        if (!initialized) return "Init Failed";
        try {
            String version = YoutubeDL.getInstance().version(context);
            return version != null ? version : "yt-dlp ready";
        } catch (Throwable ignored) {
            return "yt-dlp ready";
        }
    }

    /**
     * Any failure of the update call propagates to the caller; every status other than
     * already-up-to-date is reported as a success message.
     */
    public static String updateEngine(Context context) throws Exception {
        ensureInitialized(context);
        YoutubeDL.UpdateStatus status = YoutubeDL.getInstance()
            .updateYoutubeDL(context, YoutubeDL.UpdateChannel._STABLE);
        return status == YoutubeDL.UpdateStatus.ALREADY_UP_TO_DATE
            ? "Engine is already on the latest version."
            : "Downloader engine updated successfully!";
    }

    /**
     * Sets the flag before destroying anything, so a download whose process dies from this call
     * sees cancelled as true when its execute returns.
     */
    public static void cancelActiveDownload() {
        cancelled = true;
        String processId = activeProcessId;
        if (processId != null) {
            try { YoutubeDL.getInstance().destroyProcessById(processId); } catch (Throwable ignored) {}
        }
        Process ffmpegProc = activeFfmpegProc;
        if (ffmpegProc != null) {
            try { ffmpegProc.destroy(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns a JSON payload with id, title, channel, duration, a local thumbnail path, platform
     * key and name, the 1-based playlist index chosen, available heights in descending order, and
     * a local preview URL or JSON null.
     */
    public static JSONObject fetchVideoInfo(
        Context context,
        LocalStreamServer localStreamServer,
        String url,
        String cookieFilePath
    ) throws Exception {
        ensureInitialized(context);
        // Unlike downloadVideoFile, this fails fast with the stored init message instead of
        // letting the library call fail later.
        if (!initialized) throw new IllegalStateException("Engine init error: " + initError);
        cancelled = false;
        // The millisecond timestamp makes ids of successive calls differ; the id only needs to
        // match what cancelActiveDownload reads from activeProcessId.
        String processId = "info_" + System.currentTimeMillis();
        activeProcessId = processId;
        try {
            YoutubeDLRequest query = new YoutubeDLRequest(url.trim());
            query.addOption("--dump-single-json");
            query.addOption("--no-playlist");
            // Limits the dump to the first five items if the URL still resolves to a playlist, so
            // the entries scan below covers at most five records.
            query.addOption("--playlist-items", "1:5");
            query.addOption("--no-warnings");
            if (cookieFilePath != null && !cookieFilePath.isEmpty() && new File(cookieFilePath).exists()) {
                query.addOption("--cookies", cookieFilePath);
            }
            // The extractor output may contain non-JSON lines, so extractJsonLine keeps only the
            // last line that looks like a JSON object.
            String rawJsonStr = extractJsonLine(YoutubeDL.getInstance().execute(query, processId, null).getOut());
            JSONObject baseResponse = new JSONObject(rawJsonStr);
            JSONObject info = baseResponse;
            // 1-based position of the chosen entry; it stays 1 for a single-video response.
            int activeIndex = 1;
            if (baseResponse.has("entries") && !baseResponse.isNull("entries")) {
                JSONArray entries = baseResponse.optJSONArray("entries");
                if (entries != null && entries.length() > 0) {
                    // Picks the first entry that has formats or a direct url; if none qualifies,
                    // the first non-null entry at index 0 is kept, so a later unusable entry never
                    // replaces it.
                    for (int index = 0; index < entries.length(); index++) {
                        JSONObject entry = entries.optJSONObject(index);
                        if (entry == null) continue;
                        JSONArray entryFormats = entry.optJSONArray("formats");
                        if ((entryFormats != null && entryFormats.length() > 0) || !entry.optString("url", "").isEmpty()) {
                            info = entry;
                            activeIndex = index + 1;
                            break;
                        }
                        if (index == 0) info = entry;
                    }
                }
            }
            // Each field is read from the chosen entry first and falls back to the top-level
            // record, which matters when info is a playlist entry lacking that field.
            String extractorKey = info.optString("extractor_key", baseResponse.optString("extractor_key", ""));
            String webpageUrl = info.optString("webpage_url", baseResponse.optString("webpage_url", url.trim()));
            String[] platformContext = detectPlatform(extractorKey, webpageUrl, url);
            String platformKey = platformContext[0];
            String platformName = platformContext[1];
            String title = info.optString("title", baseResponse.optString("title", platformName + " Video"));
            // Channel falls back through channel, uploader and creator, ending at the platform
            // name, so it is never empty when a platform name exists.
            String channel = firstNonEmpty(
                info.optString("channel", ""), info.optString("uploader", ""),
                info.optString("creator", ""), platformName
            );
            double duration = info.optDouble("duration", baseResponse.optDouble("duration", 0.0));
            // optDouble can yield NaN for a non-numeric value, and NaN would otherwise be put into
            // the JSON payload.
            if (Double.isNaN(duration)) duration = 0.0;

            // Headers the extractor reports for the page are reused when the local server fetches
            // the thumbnail and preview; Referer and User-Agent are filled in only when the
            // extractor gave none.
            Map<String, String> requestHeaders = extractHeaders(info);
            try {
                Uri parsedUrl = Uri.parse(webpageUrl);
                if (parsedUrl.getScheme() != null && parsedUrl.getHost() != null && !requestHeaders.containsKey("Referer")) {
                    requestHeaders.put("Referer", parsedUrl.getScheme() + "://" + parsedUrl.getHost() + "/");
                }
            } catch (Throwable ignored) {}
            if (!requestHeaders.containsKey("User-Agent")) {
                requestHeaders.put("User-Agent", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
            }

            String thumbUrl = pickThumbnail(info, baseResponse);
            String localThumbPath = "";
            // Only http(s) thumbnails are proxied; otherwise the payload's thumbnail stays an
            // empty string.
            if (!thumbUrl.isEmpty() && thumbUrl.startsWith("http")) {
                // A copy of the headers is passed so any change the server makes cannot reach the
                // map reused for the video preview.
                localThumbPath = localStreamServer.registerRemotePreview(thumbUrl, new HashMap<>(requestHeaders), "image/jpeg");
            }

            // Heights of every video-bearing format of at least 144 pixels, collected before the
            // preview filter so audio-less or HLS formats still count as download options.
            Set<Integer> discoveredRes = new HashSet<>();
            JSONArray fmtList = info.optJSONArray("formats");
            JSONObject bestFmt = null;
            if (fmtList != null) {
                int bestScore = -1;
                for (int index = 0; index < fmtList.length(); index++) {
                    JSONObject fmtObj = fmtList.optJSONObject(index);
                    if (fmtObj == null) continue;
                    String vCodec = fmtObj.optString("vcodec", "none");
                    String aCodec = fmtObj.optString("acodec", "none");
                    String ext = fmtObj.optString("ext", "");
                    String fmtUrl = fmtObj.optString("url", "");
                    int height = fmtObj.optInt("height", 0);
                    // A format counts as video when vcodec is not "none" and is non-empty, or when
                    // it is empty but the extension is mp4.
                    boolean hasVideo = !"none".equals(vCodec) && (!vCodec.isEmpty() || "mp4".equals(ext));
                    boolean hasAudio = !"none".equals(aCodec);
                    // Direct means a plain http(s) URL that is not an HLS playlist.
                    boolean directUrl = fmtUrl.startsWith("http") && !fmtUrl.contains(".m3u8");
                    boolean isHevc = vCodec.toLowerCase(Locale.US).contains("hevc") ||
                        vCodec.toLowerCase(Locale.US).contains("h265") ||
                        vCodec.toLowerCase(Locale.US).contains("bytevc");

                    if (hasVideo && height >= 144) discoveredRes.add(height);
                    // Preview needs a progressive (video + audio), directly fetchable, non-HEVC stream
                    if (!hasVideo || !hasAudio || !directUrl || isHevc) continue;

                    // Scores favour mp4, then heights 360 to 720, then height capped at 720: mp4
                    // at 720 scores 1000+500+720=2220, mp4 at 1080 scores 1000+0+720=1720, webm at
                    // 1080 scores 200+0+720=920, so mp4 at 720 wins.
                    int score = ("mp4".equals(ext) ? 1000 : 200)
                        + (height >= 360 && height <= 720 ? 500 : 0)
                        + Math.min(height, 720);
                    // Strict comparison keeps the earliest format among equal scores.
                    if (score > bestScore) {
                        bestScore = score;
                        bestFmt = fmtObj;
                    }
                }
            }

            List<Integer> commonResolutions = new ArrayList<>(discoveredRes);
            Collections.sort(commonResolutions, Collections.reverseOrder());
            // With no usable height data, a fixed ladder of common heights is offered instead.
            if (commonResolutions.isEmpty()) {
                commonResolutions.add(1080);
                commonResolutions.add(720);
                commonResolutions.add(480);
                commonResolutions.add(360);
            }

            String playerUrl = null;
            if (bestFmt != null) {
                Map<String, String> videoHeaders = new HashMap<>(requestHeaders);
                // Format-level headers override page-level ones with the same name, and a cookies
                // string from the format is sent as a Cookie header only if no header already
                // carries one.
                videoHeaders.putAll(extractHeaders(bestFmt));
                String cookieVal = bestFmt.optString("cookies", "");
                if (!cookieVal.isEmpty() && !videoHeaders.containsKey("Cookie")) {
                    videoHeaders.put("Cookie", cookieVal);
                }
                playerUrl = localStreamServer.registerRemotePreview(bestFmt.optString("url"), videoHeaders, "video/mp4");
            } else {
                // Without a qualifying format, the entry's own url is tried under the same direct,
                // non-HLS rule; otherwise previewUrl is JSON null and hasDirectPreview is false.
                String fallbackUrl = info.optString("url", "");
                if (fallbackUrl.startsWith("http") && !fallbackUrl.contains(".m3u8")) {
                    playerUrl = localStreamServer.registerRemotePreview(fallbackUrl, requestHeaders, "video/mp4");
                }
            }

            JSONArray resArray = new JSONArray();
            for (Integer res : commonResolutions) resArray.put(res);

            JSONObject outPayload = new JSONObject();
            outPayload.put("id", info.optString("id", baseResponse.optString("id", "-")));
            outPayload.put("title", title);
            outPayload.put("channel", channel);
            outPayload.put("duration", duration);
            outPayload.put("thumbnail", localThumbPath);
            // The trimmed input URL is returned, not the extractor's webpage_url, so a later
            // download uses exactly what the user entered.
            outPayload.put("webpageUrl", url.trim());
            outPayload.put("platformKey", platformKey);
            outPayload.put("platformName", platformName);
            outPayload.put("playlistIndex", activeIndex);
            outPayload.put("availableHeights", resArray);
            outPayload.put("previewUrl", playerUrl != null ? playerUrl : JSONObject.NULL);
            outPayload.put("hasDirectPreview", playerUrl != null);
            return outPayload;
        } finally {
            // Cleared even when extraction or parsing throws, so a later cancel never targets a
            // finished process.
            activeProcessId = null;
        }
    }

    /**
     * Reads url, title, useTrim, startSeconds, endSeconds, maxHeight, keepAudio, playlistIndex and
     * cookieFilePath from spec; throws InterruptedException("CANCELLED") after a cancel and
     * IllegalStateException when no output file can be found.
     */
    public static File downloadVideoFile(
        Context context,
        JSONObject spec,
        File downloadsRoot,
        ProgressCallback callback
    ) throws Exception {
        ensureInitialized(context);
        cancelled = false;
        String url = spec.optString("url", "").trim();
        String cleanTitle = MediaStorageHelper.sanitizeFileName(spec.optString("title", "video_clip"));
        // Titles are cut to 55 characters after sanitising, keeping the file name short before the
        // suffix is added.
        if (cleanTitle.length() > 55) cleanTitle = cleanTitle.substring(0, 55).trim();

        boolean useTrim = spec.optBoolean("useTrim", false);
        double start = spec.optDouble("startSeconds", 0.0);
        double end = spec.optDouble("endSeconds", 0.0);
        int height = spec.optInt("maxHeight", 0);
        boolean keepAudio = spec.optBoolean("keepAudio", true);
        // Values below 1 are clamped to 1, since the playlist item option is 1-based.
        int index = Math.max(1, spec.optInt("playlistIndex", 1));
        String cookieFile = spec.optString("cookieFilePath", "");

        if (!downloadsRoot.exists()) downloadsRoot.mkdirs();
        // Suffix is the current millis modulo 100000, e.g. a time ending in 12345 with title
        // "clip" gives clip_12345.mp4; collisions are possible but uncommon.
        String outPath = new File(downloadsRoot, cleanTitle + "_" + (System.currentTimeMillis() % 100000L) + ".mp4").getAbsolutePath();

        YoutubeDLRequest request = new YoutubeDLRequest(url);
        request.addOption("--no-playlist");
        request.addOption("--playlist-items", String.valueOf(index));
        request.addOption("--no-mtime");
        if (cookieFile != null && !cookieFile.isEmpty() && new File(cookieFile).exists()) {
            request.addOption("--cookies", cookieFile);
        }

        // Format selectors fall back from best video within the height cap to any best stream;
        // e.g. maxHeight 720 with audio gives bv*[height<=720]+ba/b[height<=720]/bv*+ba/b, and the
        // -S sort prefers that height, H.264 and mp4/m4a.
        if (!keepAudio) {
            if (height > 0) {
                request.addOption("-f", "bv*[height<=" + height + "]/b[height<=" + height + "]/bv*/b");
                request.addOption("-S", "res:" + height + ",vcodec:h264,ext:mp4");
            } else {
                request.addOption("-f", "bv*/b");
                request.addOption("-S", "res,vcodec:h264,ext:mp4");
            }
        } else {
            if (height > 0) {
                request.addOption("-f", "bv*[height<=" + height + "]+ba/b[height<=" + height + "]/bv*+ba/b");
                request.addOption("-S", "res:" + height + ",vcodec:h264,acodec:m4a,ext:mp4:m4a");
            } else {
                request.addOption("-f", "bv*+ba/b");
                request.addOption("-S", "res,vcodec:h264,acodec:m4a,ext:mp4:m4a");
            }
        }
        // Forces a merged video+audio pair into an mp4 container so the expected .mp4 output path
        // usually exists.
        request.addOption("--merge-output-format", "mp4");

        // Trimming needs a span over 0.1 seconds; e.g. start 12.5 and end 30 give the section
        // *12.50-30.00, formatted with Locale.US so the decimal separator is always a dot.
        if (useTrim && end > start + 0.1) {
            request.addOption("--download-sections", String.format(Locale.US, "*%.2f-%.2f", start, end));
        }
        request.addOption("-o", outPath);

        String processId = "dl_" + System.currentTimeMillis();
        activeProcessId = processId;
        // An early 4% tick is sent before the extractor starts, since its first progress line may
        // take a while.
        callback.onProgress("download", 4.0, "Connecting video stream...", cleanTitle);

        try {
            YoutubeDL.getInstance().execute(request, processId, (progress, eta, line) -> {
                // Unknown or zero progress shows as 15%, and real progress is capped at 98 so 100
                // is reported only after the output file is confirmed.
                double pct = progress > 0 ? Math.min(98, progress) : 15.0;
                callback.onProgress("download", pct, String.format(Locale.US, "Downloading... %.0f%%", pct), line == null ? "" : line);
                return null;
            });
        } catch (YoutubeDL.CanceledException destroyed) {
            // destroyProcessById makes execute throw this; it is a cancel like the flag below.
            throw new InterruptedException("CANCELLED");
        } finally {
            activeProcessId = null;
        }

        // A destroyed process may return without throwing, so the flag is what turns a cancel into
        // an exception here.
        if (cancelled) throw new InterruptedException("CANCELLED");

        File artifact = new File(outPath);
        if (!artifact.exists()) {
            // Output name may differ (e.g. extension after merge); look for a finished file with the same stem
            String prefix = artifact.getName().replace(".mp4", "");
            File[] matches = downloadsRoot.listFiles((dir, name) -> name.startsWith(prefix) && !name.endsWith(".part"));
            if (matches != null && matches.length > 0) artifact = matches[0];
        }
        if (!artifact.exists()) throw new IllegalStateException("Video download did not produce a file.");

        callback.onProgress("download", 100.0, "Download complete! Loading into Studio...", artifact.getName());
        return artifact;
    }

    /**
     * Returns true only when FFmpeg exits with 0 and the MP3 exceeds 1024 bytes; any missing
     * binary or error gives false rather than throwing.
     */
    public static boolean tryExtractMp3WithFfmpeg(Context context, File videoFile, File audioFile) {
        ensureInitialized(context);
        File ffmpegExec = findFfmpegBinary(context);
        if (ffmpegExec == null || !ffmpegExec.exists()) return false;
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(ffmpegExec.getAbsolutePath());
            // -y overwrites an existing output, -vn drops video, and -q:a 2 selects
            // variable-bitrate LAME quality 2.
            cmd.add("-y");
            cmd.add("-i"); cmd.add(videoFile.getAbsolutePath());
            cmd.add("-vn");
            cmd.add("-c:a"); cmd.add("libmp3lame");
            cmd.add("-q:a"); cmd.add("2");
            cmd.add(audioFile.getAbsolutePath());

            ProcessBuilder pb = new ProcessBuilder(cmd);
            Map<String, String> env = pb.environment();
            String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
            File binPackageFolder = new File(context.getNoBackupFilesDir(), "youtubedl-android/packages/ffmpeg/usr/lib");
            // The packaged FFmpeg links against libraries in its own lib folder, which is searched
            // ahead of the app's native library directory.
            String ldPath = binPackageFolder.exists()
                ? binPackageFolder.getAbsolutePath() + ":" + nativeLibDir : nativeLibDir;
            env.put("LD_LIBRARY_PATH", ldPath);

            // Merging stderr into stdout and draining it line by line keeps the child from
            // blocking on a full output pipe before waitFor.
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            activeFfmpegProc = proc;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
                while (reader.readLine() != null) {}
            }
            int exit = proc.waitFor();
            activeFfmpegProc = null;
            return exit == 0 && audioFile.exists() && audioFile.length() > 1024L;
        } catch (Throwable err) {
            activeFfmpegProc = null;
            Log.w(TAG, "Bundled FFmpeg MP3 extraction unavailable, will fallback: " + err.getMessage());
            return false;
        }
    }

    /**
     * Checks the extracted package binary before the copy shipped as a native library, returning
     * the first that exists and is executable, or null.
     */
    private static File findFfmpegBinary(Context context) {
        String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
        File[] candidates = new File[] {
            new File(context.getNoBackupFilesDir(), "youtubedl-android/packages/ffmpeg/usr/bin/ffmpeg"),
            new File(nativeLibDir, "libffmpeg.so")
        };
        for (File file : candidates) if (file.exists() && file.canExecute()) return file;
        return null;
    }


    /**
     * Returns a key and display name by case-insensitive substring match over extractor, final URL
     * and input URL, in a fixed order so earlier checks win when several match.
     */
    private static String[] detectPlatform(String extractor, String webpageUrl, String originalUrl) {
        String signature = (extractor + " " + webpageUrl + " " + originalUrl).toLowerCase(Locale.US);
        if (signature.contains("youtube") || signature.contains("youtu.be")) return new String[]{"youtube", "YouTube"};
        if (signature.contains("tiktok")) return new String[]{"tiktok", "TikTok"};
        if (signature.contains("twitter") || signature.contains("://x.com") ||
            signature.contains(".x.com") || signature.contains("t.co/")) return new String[]{"twitter", "Twitter (X)"};
        if (signature.contains("facebook") || signature.contains("fb.watch") || signature.contains("fb.com")) {
            return new String[]{"facebook", "Facebook"};
        }
        if (signature.contains("instagram")) return new String[]{"instagram", "Instagram"};
        if (signature.contains("pinterest") || signature.contains("pin.it")) return new String[]{"pinterest", "Pinterest"};
        if (signature.contains("dailymotion") || signature.contains("dai.ly")) return new String[]{"dailymotion", "Dailymotion"};
        if (signature.contains("rumble")) return new String[]{"rumble", "Rumble"};
        if (signature.contains("bilibili") || signature.contains("b23.tv")) return new String[]{"bilibili", "Bilibili"};
        if (signature.contains("twitch")) return new String[]{"twitch", "Twitch"};
        if (signature.contains("kick.com") || extractor.toLowerCase(Locale.US).startsWith("kick")) return new String[]{"kick", "Kick"};
        if (signature.contains("reddit") || signature.contains("redd.it")) return new String[]{"reddit", "Reddit"};
        if (signature.contains("vimeo")) return new String[]{"vimeo", "Vimeo"};
        if (signature.contains("threads.")) return new String[]{"threads", "Threads"};
        if (signature.contains("linkedin")) return new String[]{"linkedin", "LinkedIn"};
        // Unknown sites use the extractor name as display name unless it is empty or "generic", in
        // which case a neutral label is used.
        return (!extractor.isEmpty() && !"generic".equalsIgnoreCase(extractor))
            ? new String[]{"generic", extractor} : new String[]{"generic", "Web Video"};
    }

    /**
     * Scans from the last line backwards, so with several JSON lines the final one is used; with
     * none, the whole trimmed output is returned, and null output becomes an empty object.
     */
    private static String extractJsonLine(String output) {
        if (output == null) return "{}";
        String[] lines = output.split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            String trimmed = lines[i].trim();
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) return trimmed;
        }
        return output.trim();
    }

    /**
     * Copies http_headers into a fresh mutable map, dropping empty values; a missing field gives
     * an empty map that callers then extend.
     */
    private static Map<String, String> extractHeaders(JSONObject info) {
        Map<String, String> headers = new HashMap<>();
        JSONObject httpHeaders = info.optJSONObject("http_headers");
        if (httpHeaders != null) {
            Iterator<String> keys = httpHeaders.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = httpHeaders.optString(key, "");
                if (!value.isEmpty()) headers.put(key, value);
            }
        }
        return headers;
    }

    /**
     * Uses the single thumbnail field first, then the last item of the thumbnails array, which the
     * code treats as the preferred one; empty when neither exists.
     */
    private static String pickThumbnail(JSONObject infoRecord, JSONObject baseRecord) {
        String thumb = infoRecord.optString("thumbnail", baseRecord.optString("thumbnail", ""));
        if (!thumb.isEmpty()) return thumb;
        JSONArray thumbnails = infoRecord.optJSONArray("thumbnails");
        if (thumbnails != null && thumbnails.length() > 0) {
            JSONObject item = thumbnails.optJSONObject(thumbnails.length() - 1);
            if (item != null) return item.optString("url", "");
        }
        return "";
    }

    /**
     * Returns the first candidate that is non-null and not blank, trimmed, or an empty string when
     * all are blank.
     */
    private static String firstNonEmpty(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !candidate.trim().isEmpty()) return candidate.trim();
        }
        return "";
    }

}
