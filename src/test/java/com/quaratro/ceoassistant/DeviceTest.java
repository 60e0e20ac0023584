/*
 * Tests the device reports sent over the bridge against Robolectric's shadows: memory and storage
 * metrics, the apps report built from installed packages, and boostRam. Fake packages go into the
 * shadow PackageManager with chosen flags, labels and requested permissions, so the expected
 * counts come from exactly those packages plus the app itself. boostRam is checked through the
 * shadow ActivityManager and through files written into the app's cache folder.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeviceTest extends BridgeTestBase {

    /**
     * Builds a minimal PackageInfo; with no permissions given, requestedPermissions stays null,
     * like a package that declares none.
     */
    private PackageInfo install(String pkg, String label, int flags, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = permissions.length > 0 ? permissions : null;
        shadowOf(activity.getPackageManager()).installPackage(info);
        return info;
    }

    @Test
    public void systemMetricsReportThisMachine() throws Exception {
        launchWithPage();
        JSONObject m = call("getSystemMetrics").getJSONObject("data");
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mem);
        assertTrue(m.getLong("totalRamBytes") > 0);
        assertEquals(mem.totalMem, m.getLong("totalRamBytes"));
        // Used RAM must be exactly total minus available.
        assertEquals(m.getLong("totalRamBytes") - m.getLong("availRamBytes"), m.getLong("usedRamBytes"));
        assertTrue(m.getLong("totalStorageBytes") > m.getLong("availStorageBytes"));
        // Expects 35, the SDK level this test runs under.
        assertEquals(35, m.getInt("apiLevel"));
    }

    @Test
    public void appsReportCountsRatesAndOrders() throws Exception {
        launchWithPage();
        // The boot app both requests RECEIVE_BOOT_COMPLETED and has a receiver registered for
        // BOOT_COMPLETED; the system and stopped apps only request the permission.
        install("org.example.boot", "Boot App", 0, "android.permission.RECEIVE_BOOT_COMPLETED");
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(new ComponentName("org.example.boot", "org.example.boot.OnBoot"));
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(new ComponentName("org.example.boot", "org.example.boot.OnBoot"),
                new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        install("org.example.system", "System App", ApplicationInfo.FLAG_SYSTEM, "android.permission.RECEIVE_BOOT_COMPLETED");
        install("org.example.stopped", "Stopped App", ApplicationInfo.FLAG_STOPPED, "android.permission.RECEIVE_BOOT_COMPLETED");

        JSONObject report = call("getAppsReport").getJSONObject("data");
        JSONArray apps = report.getJSONArray("apps");
        List<String> order = new ArrayList<>();
        JSONObject boot = null, system = null, stopped = null;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            order.add(app.getString("packageName"));
            if (app.getString("packageName").equals("org.example.boot")) boot = app;
            if (app.getString("packageName").equals("org.example.system")) system = app;
            if (app.getString("packageName").equals("org.example.stopped")) stopped = app;
        }
        // Four apps are the three installed here plus this app; three are user apps (boot,
        // stopped, this app); three are active, all but the stopped one.
        assertEquals(4, report.getInt("totalApps"));
        assertEquals(3, report.getInt("userApps"));
        assertEquals(1, report.getInt("systemApps"));
        assertEquals(3, report.getInt("activeApps"));
        // The stopped app has no receiver yet counts, so the auto-boot counts follow the requested
        // permission: boot and stopped make 2 user apps, the system app makes 1.
        assertEquals(2, report.getInt("autoBootUserCount"));
        assertEquals(1, report.getInt("autoBootSystemCount"));
        assertTrue(boot.getBoolean("hasBootReceiver"));
        // Only the app with a registered receiver rates high; the two that only request the
        // permission rate medium.
        assertEquals("high", boot.getString("impact"));
        assertEquals("medium", system.getString("impact"));
        assertEquals("medium", stopped.getString("impact"));
        assertFalse(stopped.getBoolean("isActive"));
        assertEquals("Boot App", boot.getString("label"));
        // User apps first, active before stopped; system apps last.
        order.remove(activity.getPackageName());
        // This app's place in the order isn't fixed by the test, so it is removed before
        // comparing.
        assertEquals(List.of("org.example.boot", "org.example.stopped", "org.example.system"), order);
        assertTrue(report.getJSONObject("metrics").getLong("totalRamBytes") > 0);
    }

    @Test
    public void boostRamSignalsOthersAndTrimsOldCache() throws Exception {
        launchWithPage();
        install("org.example.one", "One", 0);
        install("org.example.two", "Two", 0);
        File old = new File(activity.getCacheDir(), "old.bin");
        File fresh = new File(activity.getCacheDir(), "fresh.bin");
        // The old file gets 1500 bytes and a timestamp two hours back; the fresh one gets 700
        // bytes and keeps the current time.
        Files.write(old.toPath(), new byte[1500]);
        Files.write(fresh.toPath(), new byte[700]);
        old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000L);

        JSONObject out = call("boostRam").getJSONObject("data");
        // Both installed apps are signalled and this app is not; the shadow records only the last
        // package passed to the kill call.
        assertEquals(2, out.getInt("packagesSignaled"));
        String lastKilled = shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
        assertTrue(lastKilled.startsWith("org.example."));
        assertNotEquals(activity.getPackageName(), lastKilled);
        // Only the old file's 1500 bytes are freed and the fresh file stays, so the cache trim
        // goes by file age.
        assertEquals(1500, out.getLong("ownCacheFreedBytes"));
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
