/*
 * Reads the vendor's update feed, a small JSON with the latest versionName, versionCode,
 * downloadUrl, pageUrl and sha256, and tells whether it is newer than this build. The feed's
 * address is the system property ceoassistant.updateFeedUrl, so a run can point it elsewhere;
 * addresses in the feed may be relative to it.
 */
package com.quaratro.ceoassistant;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class AppUpdateChecker {
    public static final String FEED_URL_PROPERTY = "ceoassistant.updateFeedUrl";
    private static final String DEFAULT_FEED_URL = "https://downloads.example/software/ceo-assistant/latest.json";
    private static final int CURRENT_VERSION_CODE = 3;
    private static final String CURRENT_VERSION_NAME = "1.0.2";

    public static JSONObject checkForUpdate() throws Exception {
        String feedUrl = System.getProperty(FEED_URL_PROPERTY, DEFAULT_FEED_URL);
        HttpURLConnection conn = (HttpURLConnection) new URL(feedUrl).openConnection();
        JSONObject feed;
        try {
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            int code = conn.getResponseCode();
            if (code != 200) throw new IllegalStateException("Update check failed (HTTP " + code + ").");
            try (InputStream in = conn.getInputStream()) {
                feed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            conn.disconnect();
        }
        int latestCode = feed.optInt("versionCode", 0);
        JSONObject out = new JSONObject();
        out.put("updateAvailable", latestCode > CURRENT_VERSION_CODE);
        out.put("currentVersionName", CURRENT_VERSION_NAME);
        out.put("currentVersionCode", CURRENT_VERSION_CODE);
        out.put("versionName", feed.optString("versionName", ""));
        out.put("versionCode", latestCode);
        out.put("downloadUrl", resolve(feedUrl, feed.optString("downloadUrl", "")));
        out.put("pageUrl", resolve(feedUrl, feed.optString("pageUrl", "")));
        out.put("sha256", feed.optString("sha256", ""));
        return out;
    }

    private static String resolve(String feedUrl, String link) throws Exception {
        return link.isEmpty() ? "" : new URL(new URL(feedUrl), link).toString();
    }
}
