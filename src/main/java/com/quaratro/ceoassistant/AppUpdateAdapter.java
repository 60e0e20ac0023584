/*
 * Brings a newer build onto the device: startUpdate downloads the package into the app's storage
 * (or, without a download address, opens the release page outside the app), checking its SHA-256
 * when one is given; installDownloadedUpdate hands the package to the system installer once the app
 * may install packages, and otherwise opens the setting that allows it.
 */
package com.quaratro.ceoassistant;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class AppUpdateAdapter {
    private static final String APK_MIME = "application/vnd.android.package-archive";

    public static JSONObject startUpdate(Activity activity, Handler handler, String downloadUrl, String pageUrl,
                                         String versionName, String sha256, ProgressCallback progress) throws Exception {
        JSONObject out = new JSONObject();
        // A null or blank download address never reaches the network code. The page is opened on
        // the handler's thread, and the result reports downloaded as false.
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            handler.post(() -> {
                try {
                    // Any failure to open the page, including one from parsing pageUrl, is
                    // swallowed inside the posted task. The returned result therefore does not
                    // show whether the page actually opened.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                } catch (Throwable ignored) {}
            });
            out.put("downloaded", false);
            out.put("pageUrl", pageUrl);
            out.put("message", "Opened the download page in the browser.");
            return out;
        }

        File dir = new File(activity.getFilesDir(), "Updates");
        if (!dir.exists()) dir.mkdirs();
        // The versionName is sanitized, so "1.0 beta" gives CEOAssistant_1.0_beta.apk and a null
        // or blank one gives CEOAssistant_file.apk. A later download of the same version writes
        // over the earlier file.
        File apk = new File(dir, "CEOAssistant_" + MediaStorageHelper.sanitizeFileName(versionName) + ".apk");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl.trim()).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            int code = conn.getResponseCode();
            // Any status other than 200 stops here, before the output file is opened for writing.
            if (code != 200) throw new IllegalStateException("Update download failed (HTTP " + code + ").");
            // This is -1 when the server sends no length. In that case only the 2% report and the
            // final 100% report are made.
            long total = conn.getContentLengthLong();
            progress.onProgress("app_update", 2, "Downloading update...", apk.getName());
            try (InputStream in = conn.getInputStream(); OutputStream fos = new FileOutputStream(apk)) {
                byte[] buf = new byte[64 * 1024];
                long done = 0;
                int len;
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    digest.update(buf, 0, len);
                    done += len;
                    if (total > 0) {
                        // Progress is capped at 98 so that 100 is only reported after the checksum
                        // passes. For example, 5 MB done of 10 MB reports 50.
                        double pct = Math.min(98.0, done * 100.0 / total);
                        progress.onProgress("app_update", pct, String.format(Locale.US, "Downloading update... %.0f%%", pct), apk.getName());
                    }
                }
            }
        } catch (Exception e) {
            // A failure while connecting or copying removes the file, so installDownloadedUpdate
            // is not handed a partial package. The original exception is then rethrown.
            apk.delete();
            throw e;
        } finally {
            conn.disconnect();
        }

        StringBuilder actual = new StringBuilder();
        // The digest was fed the same buffer slices that were written, so it covers exactly the
        // file's bytes. Each byte becomes two lowercase hex digits, 64 characters in all.
        for (byte b : digest.digest()) actual.append(String.format(Locale.US, "%02x", b));
        // A null or blank expected hash skips the check. Otherwise surrounding spaces and letter
        // case are ignored, and a mismatch deletes the file before throwing.
        if (sha256 != null && !sha256.trim().isEmpty() && !sha256.trim().equalsIgnoreCase(actual.toString())) {
            apk.delete();
            throw new SecurityException("Update checksum mismatch; the download was deleted.");
        }
        progress.onProgress("app_update", 100, "Update downloaded.", apk.getName());
        out.put("downloaded", true);
        out.put("apkPath", apk.getAbsolutePath());
        out.put("sizeBytes", apk.length());
        out.put("sha256", actual.toString());
        out.put("versionName", versionName);
        return out;
    }

    public static JSONObject installDownloadedUpdate(Activity activity, Handler handler, String apkPath) throws Exception {
        File apk = new File(apkPath);
        if (!apk.isFile()) throw new IllegalArgumentException("Update file not found.");
        JSONObject out = new JSONObject();
        // Without the install-unknown-apps grant the installer is not started. The per-app
        // settings screen opens instead, and the caller has to repeat this call after the user
        // allows it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            handler.post(() -> {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                } catch (Throwable ignored) {}
            });
            out.put("installStarted", false);
            out.put("needsPermission", true);
            out.put("message", "Allow CEO Assistant to install apps, then tap Install again.");
            return out;
        }
        // The authority is the package name plus .fileprovider. A file outside the paths that
        // provider exposes makes getUriForFile throw before anything is posted.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        handler.post(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, APK_MIME);
                // The read grant is what lets the installer open this content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Throwable ignored) {}
        });
        // True only means the install intent was posted. A failure inside the posted task is
        // swallowed and not reflected in this result.
        out.put("installStarted", true);
        out.put("needsPermission", false);
        return out;
    }
}
