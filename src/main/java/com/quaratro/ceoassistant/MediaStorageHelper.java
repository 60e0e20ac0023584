/*
 * The app's folders and its outputs. Work, download and export folders live in the app's own
 * storage and are made on demand. A finished file is copied into the device's shared collection
 * for its kind (Movies, Music, Pictures or Documents, each under CEOAssistant) through MediaStore,
 * and the readable location it went to is returned. Recent Outputs is a JSON list kept in the
 * app's preferences, newest first, so it survives a restart.
 */
package com.quaratro.ceoassistant;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaStorageHelper {
    private static final String APP_FOLDER = "CEOAssistant";
    private static final String PREFS = "recent_outputs";
    private static final String KEY_ITEMS = "items";

    private final Context context;
    private final SharedPreferences prefs;

    public MediaStorageHelper(Context context) {
        this.context = context.getApplicationContext();
        // The preferences are private to the app and shared by every instance that uses the same
        // file name.
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ———— App folders ————
    public File getWorkDir(String name) {
        // The folder is created on first use. For example, getWorkDir("job1") gives
        // files/Work/job1.
        return ensureDir(new File(new File(context.getFilesDir(), "Work"), name));
    }

    public File getDownloadsDir() {
        return ensureDir(new File(context.getFilesDir(), "Downloads"));
    }

    public File getExportsDir(String category) {
        return ensureDir(new File(new File(context.getFilesDir(), "Exports"), category));
    }

    private static File ensureDir(File dir) {
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    // ———— Public copies ————
    public String saveVideoToPublic(File file, String name) throws Exception {
        return copyToCollection(file, name, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, null);
    }

    public String saveAudioToPublic(File file, String name) throws Exception {
        return copyToCollection(file, name, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MUSIC, null);
    }

    public String saveImageToPublic(File file, String name) throws Exception {
        return copyToCollection(file, name, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, null);
    }

    public String saveDocumentToPublic(File file, String name, String subFolder) throws Exception {
        return copyToCollection(file, name, MediaStore.Files.getContentUri("external"), Environment.DIRECTORY_DOCUMENTS, subFolder);
    }

    private String copyToCollection(File file, String name, Uri collection, String topFolder, String subFolder) throws Exception {
        // With subFolder "Q1 Reports", a document lands in Documents/CEOAssistant/Q1_Reports. A
        // null or empty subFolder puts it directly under Documents/CEOAssistant.
        String relativePath = topFolder + "/" + APP_FOLDER
                + (subFolder == null || subFolder.isEmpty() ? "" : "/" + sanitizeFileName(subFolder));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // guessMime's charset suffix is cut off for MediaStore, so "report.csv" gives text/csv.
        // The name itself is used as given.
        values.put(MediaStore.MediaColumns.MIME_TYPE, LocalStreamServer.guessMime(name).split(";")[0].trim());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        ContentResolver resolver = context.getContentResolver();
        // The insert creates the collection row first, and the bytes are written into it
        // afterwards.
        Uri item = resolver.insert(collection, values);
        if (item == null) throw new IllegalStateException("Could not save " + name + " to " + relativePath + ".");
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(item)) {
            if (out == null) throw new IllegalStateException("Could not write " + name + ".");
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
        } catch (Exception e) {
            // If the copy fails, the inserted row is removed so no empty entry is left in the
            // shared collection. The original exception is then rethrown.
            resolver.delete(item, null, null);
            throw e;
        }
        // The returned location is built from the requested path and name, not read back from
        // MediaStore.
        return relativePath + "/" + name;
    }

    // ———— Recent Outputs ————
    public synchronized void recordRecentOutput(String kind, String label, File output, String publicLocation, long beforeBytes) {
        try {
            JSONObject item = new JSONObject();
            item.put("path", output.getAbsolutePath());
            item.put("name", output.getName());
            item.put("kind", kind);
            item.put("label", label);
            item.put("publicLocation", publicLocation);
            item.put("sizeBytes", output.length());
            item.put("beforeBytes", beforeBytes);
            item.put("time", System.currentTimeMillis());
            // The new item goes first and older items are appended after it, which keeps the list
            // newest-first. There is no size limit, and recording the same path twice adds a
            // second entry.
            JSONArray items = new JSONArray().put(item);
            JSONArray old = getRecentOutputs();
            for (int i = 0; i < old.length(); i++) items.put(old.get(i));
            // This is a read-modify-write of one preference string. The methods are synchronized
            // so that concurrent calls on this instance do not lose each other's items.
            prefs.edit().putString(KEY_ITEMS, items.toString()).apply();
        } catch (Exception ignored) {}
    }

    public synchronized JSONArray getRecentOutputs() {
        try {
            // A missing key gives "[]", and text that fails to parse also gives an empty list
            // instead of an error.
            return new JSONArray(prefs.getString(KEY_ITEMS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public synchronized boolean deleteRecentOutput(String path) {
        JSONArray items = getRecentOutputs();
        JSONArray kept = new JSONArray();
        boolean found = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Every entry with this path is dropped, not just the first.
            if (item != null && item.optString("path").equals(path)) {
                found = true;
            } else {
                kept.put(item);
            }
        }
        // A path not in the list leaves both the list and the file untouched.
        if (!found) return false;
        // The list is updated whether or not the file deletion succeeds.
        new File(path).delete();
        prefs.edit().putString(KEY_ITEMS, kept.toString()).apply();
        return true;
    }

    // ———— Names ————
    public static String sanitizeFileName(String name) {
        // Runs of forbidden characters become a single underscore, and then whitespace runs do the
        // same. "My Clip: Part 1?" gives My_Clip__Part_1_.
        String clean = name == null ? "" : name.trim()
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", "_")
                .replaceAll("\\s+", "_");
        // A null name, or one that is empty after trimming, becomes "file".
        return clean.isEmpty() ? "file" : clean;
    }

    public static String stripExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        // The dot must come after the first character, so ".env" stays whole. "a.b.mp4" gives a.b.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static String stripImportPrefix(String name) {
        // The prefix is 12 to 15 digits followed by an underscore. "1712345678901_clip.mp4" gives
        // clip.mp4, and a name with 11 digits is left unchanged.
        if (name != null && name.matches("^\\d{12,15}_.+")) {
            return name.substring(name.indexOf('_') + 1);
        }
        return name == null ? "file" : name;
    }
}
