/*
 * Tests the app update flow through the bridge: checking a version feed, downloading and verifying
 * the package, and handing it to the installer. Each test loads the page, sends actions and reads
 * replies and progress events through BridgeTestBase. Setting the feed-URL system property before
 * a call points the next check at another feed, and DeviceHost.serve supplies a local HTTP server
 * over a temp folder for that. Without the property, the feed offers version 1.0.3 from the
 * loopback address.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.quaratro.ceoassistant.host.DeviceHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class AppUpdateTest extends BridgeTestBase {

    @Test
    public void checkAppUpdateComparesWithThisBuild() throws Exception {
        launchWithPage();
        // The default feed's 1.0.3 counts as newer than this build, and its download URL carries a
        // port that varies from run to run.
        JSONObject newer = call("checkAppUpdate").getJSONObject("data");
        assertTrue(newer.getBoolean("updateAvailable"));
        assertEquals("1.0.3", newer.getString("versionName"));
        assertTrue(newer.getString("downloadUrl").matches("http://127\\.0\\.0\\.1:\\d+/ceo-assistant-1\\.0\\.3\\.apk"));

        File feed = Files.createTempDirectory("feed").toFile();
        // A feed naming 1.0.2 with code 3 must report no update, so this build counts as no older
        // than that.
        Files.writeString(new File(feed, "latest.json").toPath(), "{\"versionName\":\"1.0.2\",\"versionCode\":3}");
        System.setProperty(AppUpdateChecker.FEED_URL_PROPERTY, DeviceHost.serve(feed, 0, null) + "/latest.json");
        assertFalse(call("checkAppUpdate").getJSONObject("data").getBoolean("updateAvailable"));

        // A feed path the server doesn't have fails the whole call (ok false) instead of reporting
        // no update.
        System.setProperty(AppUpdateChecker.FEED_URL_PROPERTY, DeviceHost.serve(feed, 0, null) + "/none.json");
        assertFalse(call("checkAppUpdate").getBoolean("ok"));
    }

    @Test
    public void startAppUpdateDownloadsAndChecks() throws Exception {
        launchWithPage();
        JSONObject feed = call("checkAppUpdate").getJSONObject("data");
        // The check's data is passed back unchanged as the start payload, and the reply's hash
        // must equal the feed's sha256.
        JSONObject done = call("startAppUpdate", feed).getJSONObject("data");
        File apk = new File(done.getString("apkPath"));
        assertTrue(apk.isFile());
        assertEquals(feed.getString("sha256"), done.getString("sha256"));
        assertTrue(events("progress").stream().anyMatch(p -> "app_update".equals(p.optString("stage")) && p.optDouble("percent") == 100));
        apk.delete();

        // The earlier file was deleted on the line above, so a file at apkPath now could only come
        // from this download, which must fail its hash check.
        JSONObject bad = call("startAppUpdate", new JSONObject(feed.toString()).put("sha256", "00ff"));
        assertFalse(bad.getBoolean("ok"));
        assertFalse(apk.exists());

        // A payload with only pageUrl downloads nothing; the app opens that page in a viewer
        // instead, and that activity starts on the main looper, so drain runs first.
        JSONObject page = call("startAppUpdate", new JSONObject().put("pageUrl", "https://downloads.example/software/ceo-assistant"))
                .getJSONObject("data");
        assertFalse(page.getBoolean("downloaded"));
        drain();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://downloads.example/software/ceo-assistant", view.getDataString());
    }

    @Test
    public void installDownloadedUpdateNeedsTheFileAndThePermission() throws Exception {
        launchWithPage();
        assertEquals("Update file not found.", call("installDownloadedUpdate", new JSONObject().put("apkPath", "/no/such.apk")).getString("error"));

        String apkPath = call("startAppUpdate", call("checkAppUpdate").getJSONObject("data")).getJSONObject("data").getString("apkPath");
        // Without the install-unknown-apps permission the reply asks for it, and the app opens
        // that settings screen for its own package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(call("installDownloadedUpdate", new JSONObject().put("apkPath", apkPath)).getJSONObject("data").getBoolean("needsPermission"));
        drain();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quaratro.ceoassistant", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the permission, the installer gets the FileProvider URI for
        // Updates/CEOAssistant_1.0.3.apk under the app_files root, plus read access to it.
        assertTrue(call("installDownloadedUpdate", new JSONObject().put("apkPath", apkPath)).getJSONObject("data").getBoolean("installStarted"));
        drain();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.quaratro.ceoassistant.fileprovider/app_files/Updates/CEOAssistant_1.0.3.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
