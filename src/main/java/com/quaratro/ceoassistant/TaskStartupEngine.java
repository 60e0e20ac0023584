/*
 * Builds JSON reports about the device and its installed apps, and performs a memory-reclaim
 * action on other apps' background processes. getSystemMetrics reads RAM, data-partition storage
 * and build details. getAppsAndStartupReport merges running processes, boot-broadcast receivers,
 * installed packages and launcher activities into one package map, then rates each app's
 * auto-start impact. boostRam asks the system to kill other packages' background processes, trims
 * this app's stale cache files and measures the change in available memory. Both report methods
 * embed a fresh getSystemMetrics snapshot, so all three need only the application context held at
 * construction.
 */
package com.quaratro.ceoassistant;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskStartupEngine {
    /**
     * Always the application context, so a long-lived instance does not keep an Activity alive.
     */
    private final Context context;

    /**
     * Permission names compared exactly against each package's requested permissions; any one of
     * them marks the app as auto-starting.
     */
    private static final String PERM_BOOT = "android.permission.RECEIVE_BOOT_COMPLETED";
    private static final String PERM_LOCKED_BOOT = "android.permission.LOCKED_BOOT_COMPLETED";
    private static final String PERM_QUICKBOOT = "android.permission.QUICKBOOT_POWERON";

    public TaskStartupEngine(Context context) {
        // getApplicationContext is called unconditionally, so a null context throws here.
        this.context = context.getApplicationContext();
    }

    /**
     * If the activity service is unavailable, memInfo keeps its zeroed defaults and every RAM
     * figure reports 0 rather than failing.
     */
    public JSONObject getSystemMetrics() throws Exception {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(memInfo);
        long totalRam = memInfo.totalMem;
        long availRam = memInfo.availMem;
        // Clamped at zero so an availMem briefly larger than totalMem cannot yield a negative used
        // value.
        long usedRam = Math.max(0, totalRam - availRam);
        // Rounds to one decimal place: total 8,000,000,000 and used 5,000,000,000 give 5e12/8e9 =
        // 625, then 62.5. A zero total yields 0.0 instead of dividing by zero.
        double usedRamPercent = totalRam > 0 ? Math.round((usedRam * 1000.0) / totalRam) / 10.0 : 0.0;
        // Storage covers only the internal data partition; external or adopted storage is not
        // included.
        StatFs dataStat = new StatFs(Environment.getDataDirectory().getPath());
        long totalStorage = dataStat.getTotalBytes();
        long availStorage = dataStat.getAvailableBytes();
        long usedStorage = Math.max(0, totalStorage - availStorage);
        double usedStoragePercent = totalStorage > 0 ? Math.round((usedStorage * 1000.0) / totalStorage) / 10.0 : 0.0;
        JSONObject system = new JSONObject();
        system.put("totalRamBytes", totalRam);
        system.put("availRamBytes", availRam);
        system.put("usedRamBytes", usedRam);
        system.put("usedRamPercent", usedRamPercent);
        system.put("lowMemory", memInfo.lowMemory);
        system.put("thresholdBytes", memInfo.threshold);
        system.put("totalStorageBytes", totalStorage);
        system.put("availStorageBytes", availStorage);
        system.put("usedStorageBytes", usedStorage);
        system.put("usedStoragePercent", usedStoragePercent);
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.trim() : "";
        String model = Build.MODEL != null ? Build.MODEL.trim() : "Android";
        // Avoids doubling the brand, e.g. manufacturer "Google" with model "Pixel 7" gives "Google
        // Pixel 7", while model "samsung SM-X" with manufacturer "samsung" stays "samsung SM-X".
        // An empty manufacturer returns the model alone.
        String deviceModel = model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)) || manufacturer.isEmpty()
                ? model : manufacturer + " " + model;
        system.put("deviceModel", deviceModel);
        system.put("androidVersion", Build.VERSION.RELEASE);
        system.put("apiLevel", Build.VERSION.SDK_INT);
        system.put("cpuCores", Runtime.getRuntime().availableProcessors());
        return system;
    }

    /**
     * Each data source sits in its own catch-all block, so a failing query only shrinks the report
     * instead of aborting it.
     */
    public JSONObject getAppsAndStartupReport() throws Exception {
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String myPackage = context.getPackageName();
        // Packages sharing a process all appear in pkgList, so each of them is marked running.
        Set<String> runningPackages = new HashSet<>();
        if (am != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                if (procs != null) {
                    for (ActivityManager.RunningAppProcessInfo info : procs) {
                        if (info.pkgList != null) Collections.addAll(runningPackages, info.pkgList);
                    }
                }
            } catch (Throwable ignored) {}
        }

        Set<String> bootReceiverPackages = new HashSet<>();
        // The quickboot action string has no Intent constant, so it is spelled out here.
        String[] bootActions = new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON"};
        for (String action : bootActions) {
            try {
                List<ResolveInfo> receivers = pm.queryBroadcastReceivers(new Intent(action), 0);
                if (receivers != null) {
                    for (ResolveInfo ri : receivers) {
                        if (ri.activityInfo != null && ri.activityInfo.packageName != null) {
                            bootReceiverPackages.add(ri.activityInfo.packageName);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Keyed by package name so the three sources below merge without duplicate rows; the first
        // PackageInfo stored for a name wins.
        Map<String, PackageInfo> packageMap = new HashMap<>();
        try {
            List<PackageInfo> installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            if (installed != null) {
                for (PackageInfo pi : installed) {
                    if (pi != null && pi.packageName != null) packageMap.put(pi.packageName, pi);
                }
            }
        } catch (Throwable ignored) {}

        try {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchables = pm.queryIntentActivities(launcherIntent, 0);
            if (launchables != null) {
                for (ResolveInfo ri : launchables) {
                    if (ri.activityInfo == null || ri.activityInfo.packageName == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    // Launchable apps missing from the installed list are fetched one by one with
                    // the same flags, so their permissions are still available.
                    if (!packageMap.containsKey(pkg)) {
                        try { packageMap.put(pkg, pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Boot-receiver packages get the same backfill, so every package counted as auto-starting
        // also gets a row.
        for (String pkg : bootReceiverPackages) {
            if (!packageMap.containsKey(pkg)) {
                try { packageMap.put(pkg, pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)); } catch (Throwable ignored) {}
            }
        }

        List<JSONObject> appRows = new ArrayList<>();
        int userCount = 0, systemCount = 0, activeCount = 0, autoBootUserCount = 0, autoBootSystemCount = 0;
        for (PackageInfo pi : packageMap.values()) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai == null) continue;
            // Updated system apps are treated as user apps here, because the second flag check
            // excludes them from the system count.
            boolean isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
            boolean isStopped = (ai.flags & ApplicationInfo.FLAG_STOPPED) != 0;
            boolean isRunning = runningPackages.contains(pi.packageName);
            boolean isSelf = myPackage.equals(pi.packageName);
            boolean hasBoot = false, hasLocked = false;
            if (pi.requestedPermissions != null) {
                for (String perm : pi.requestedPermissions) {
                    if (PERM_BOOT.equals(perm)) hasBoot = true;
                    if (PERM_LOCKED_BOOT.equals(perm) || PERM_QUICKBOOT.equals(perm)) hasLocked = true;
                }
            }
            boolean hasBootReceiver = bootReceiverPackages.contains(pi.packageName);
            boolean autoStart = hasBoot || hasLocked || hasBootReceiver;
            if (isSystem) systemCount++; else userCount++;
            // An app counts as active when it is not in the stopped state or has a live process,
            // matching the isActive field below.
            if (!isStopped || isRunning) activeCount++;
            if (autoStart) { if (isSystem) autoBootSystemCount++; else autoBootUserCount++; }
            String label = null;
            try { CharSequence cs = pm.getApplicationLabel(ai); if (cs != null && cs.length() > 0) label = cs.toString(); } catch (Throwable ignored) {}
            // Falls back to the package name whenever the label lookup throws or returns empty, so
            // every row has a non-empty label.
            if (label == null || label.isEmpty()) label = pi.packageName;
            long apkBytes = computeApkSize(ai);
            // Auto-start apps get "high" when not stopped and either have a boot receiver or are
            // user apps; other auto-start apps get "medium"; the rest get "low". A stopped user
            // app that requests only the boot permission is therefore "medium".
            String impact = autoStart ? ((!isStopped && (hasBootReceiver || !isSystem)) ? "high" : "medium") : "low";
            JSONObject row = new JSONObject();
            row.put("packageName", pi.packageName);
            row.put("label", label);
            row.put("versionName", pi.versionName != null ? pi.versionName : "");
            row.put("isSystem", isSystem);
            row.put("isStopped", isStopped);
            row.put("isRunning", isRunning);
            row.put("isActive", !isStopped || isRunning);
            row.put("isSelf", isSelf);
            row.put("apkBytes", apkBytes);
            row.put("lastUpdateTime", pi.lastUpdateTime);
            row.put("isAutoStart", autoStart);
            row.put("hasBootPerm", hasBoot);
            row.put("hasLockedBootPerm", hasLocked);
            row.put("hasBootReceiver", hasBootReceiver);
            row.put("impact", impact);
            appRows.add(row);
        }
        // Orders user apps before system apps, then active before inactive, then larger APKs
        // first, then label alphabetically ignoring case.
        appRows.sort((a, b) -> {
            int s = Boolean.compare(a.optBoolean("isSystem"), b.optBoolean("isSystem")); if (s != 0) return s;
            s = Boolean.compare(b.optBoolean("isActive"), a.optBoolean("isActive")); if (s != 0) return s;
            s = Long.compare(b.optLong("apkBytes"), a.optLong("apkBytes")); if (s != 0) return s;
            return a.optString("label", "").compareToIgnoreCase(b.optString("label", ""));
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : appRows) arr.put(o);
        JSONObject res = new JSONObject();
        // Metrics are read after the app scan, so they reflect memory at the end of the report.
        res.put("metrics", getSystemMetrics());
        res.put("totalApps", appRows.size());
        res.put("userApps", userCount);
        res.put("systemApps", systemCount);
        res.put("activeApps", activeCount);
        res.put("autoBootUserCount", autoBootUserCount);
        res.put("autoBootSystemCount", autoBootSystemCount);
        res.put("autoBootTotalCount", autoBootUserCount + autoBootSystemCount);
        res.put("apps", arr);
        return res;
    }

    /**
     * Other apps' launcher and installed packages form the candidate set; this app is always
     * excluded so it never targets itself.
     */
    public JSONObject boostRam() throws Exception {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        String self = context.getPackageName();
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        // Memory is sampled before any kill request so the difference afterward can be reported.
        if (am != null) am.getMemoryInfo(before);
        Set<String> candidates = new HashSet<>();
        try {
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            if (packages != null) for (PackageInfo pi : packages) {
                if (pi.packageName != null && !self.equals(pi.packageName)) candidates.add(pi.packageName);
            }
        } catch (Throwable ignored) {}
        try {
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launchables = pm.queryIntentActivities(launcherIntent, 0);
            if (launchables != null) for (ResolveInfo ri : launchables) {
                if (ri.activityInfo != null && ri.activityInfo.packageName != null && !self.equals(ri.activityInfo.packageName)) {
                    candidates.add(ri.activityInfo.packageName);
                }
            }
        } catch (Throwable ignored) {}
        // Counts calls that did not throw, not processes actually ended; the system may ignore a
        // request for a package with no background process.
        int signaled = 0;
        if (am != null) {
            for (String pkg : candidates) {
                try { am.killBackgroundProcesses(pkg); signaled++; } catch (Throwable ignored) {}
            }
        }
        // Only this app's own cache directory is trimmed; its byte count is added to the freed
        // total alongside the RAM gain.
        long ownFreed = cleanOldCache(context.getCacheDir());
        System.gc();
        // Short pause so the kills and garbage collection can show up in availMem before the
        // second sample.
        try { Thread.sleep(380L); } catch (InterruptedException ignored) {}
        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        if (am != null) am.getMemoryInfo(after);
        // A drop in available memory counts as zero RAM freed, so freedBytes is never below
        // ownFreed. For example, 1,200,000,000 before, 1,350,000,000 after and 4,000,000 cache
        // bytes give 154,000,000.
        long freed = Math.max(0, after.availMem - before.availMem) + ownFreed;
        JSONObject out = new JSONObject();
        out.put("packagesSignaled", signaled);
        out.put("freedBytes", freed);
        out.put("ownCacheFreedBytes", ownFreed);
        out.put("beforeAvailBytes", before.availMem);
        out.put("afterAvailBytes", after.availMem);
        out.put("metrics", getSystemMetrics());
        return out;
    }

    private long cleanOldCache(File dir) {
        long freed = 0;
        if (dir == null || !dir.exists()) return 0;
        // Files modified within the last hour are kept, so caches in active use are left
        // untouched.
        long cutoff = System.currentTimeMillis() - 60 * 60 * 1000L;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File f : files) {
            // Subdirectories are skipped entirely; only top-level files in the directory are
            // removed.
            if (f.isFile() && f.lastModified() < cutoff) {
                long size = f.length();
                // Size is read before deletion and counted only when delete succeeds.
                if (f.delete()) freed += size;
            }
        }
        return freed;
    }

    /**
     * Sums the base APK and any split APKs that exist on disk; paths that cannot be read
     * contribute nothing, and an error partway through returns the total reached so far.
     */
    private long computeApkSize(ApplicationInfo ai) {
        long size = 0;
        try {
            if (ai.publicSourceDir != null) {
                File apk = new File(ai.publicSourceDir);
                if (apk.exists()) size += apk.length();
            }
            if (ai.splitPublicSourceDirs != null) {
                for (String split : ai.splitPublicSourceDirs) {
                    if (split != null) {
                        File sf = new File(split);
                        if (sf.exists()) size += sf.length();
                    }
                }
            }
        } catch (Throwable ignored) {}
        return size;
    }
}
