/*
 * Gives each bridge test a running MainActivity under Robolectric and lets it talk to the app the
 * way the page does. launch builds the activity and finds its WebView. post hands a JSON message
 * with a new reqId to the AndroidBridge interface. drain runs the main looper one task at a time
 * and records each message the app pushes to the page through evaluated script. await, call,
 * events and the picker helpers all read that record, so launch or launchWithPage must run before
 * any of them.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.quaratro.ceoassistant.host.DeviceHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Drives MainActivity as the page does: messages into AndroidBridge, replies read from the page's script. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    /**
     * Kept so tests can drive the lifecycle, for example destroying the activity and launching
     * again.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    /** Every message the app sent to the page, in order. */
    protected final List<JSONObject> messages = new ArrayList<>();
    /**
     * The shadow keeps only the latest evaluated script, so drain compares against this to tell a
     * new script from one already seen.
     */
    private String lastScript;
    /**
     * Gives reqIds r1, r2 and so on, counting within one test instance.
     */
    private int nextId;

    /**
     * Merges stderr into stdout and reads the whole output before waitFor, so the child can't
     * block on a full pipe; a nonzero exit fails the test with that output as the message.
     */
    protected static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out.trim();
    }

    /** A test-pattern video with a tone at f, made by ffmpeg. */
    protected static File video(File f, String size, int seconds, String... codec) throws Exception {
        f.getParentFile().mkdirs();
        // Two lavfi inputs: a test pattern at the given size and 25 fps, and a 440 Hz sine, both
        // lasting the given seconds.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds));
        // Codec arguments, when given, replace the default H.264 with yuv420p and AAC audio;
        // -shortest ends the file with the shorter stream.
        cmd.addAll(codec.length > 0 ? Arrays.asList(codec) : List.of("-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac"));
        cmd.addAll(List.of("-shortest", f.getAbsolutePath()));
        run(cmd.toArray(new String[0]));
        return f;
    }

    protected void launch(Intent intent) throws Exception {
        DeviceHost.setUp();
        // FileProvider keeps the roots it read in a static cache, and every test has new folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is the first child of the content view's first child, so this depends on
        // MainActivity keeping that nesting.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
    }

    protected void launchWithPage() throws Exception {
        launch(null);
        finishPage();
    }

    protected void finishPage() {
        // Robolectric's WebView loads no page, so the client's onPageFinished is called by hand
        // with the last loaded URL, and drain runs whatever that posted.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        drain();
    }

    protected String post(String action, JSONObject payload) throws Exception {
        String reqId = "r" + (++nextId);
        // postMessage is called directly on the registered interface object, on the test thread.
        JSONObject msg = new JSONObject().put("reqId", reqId).put("action", action).put("payload", payload);
        ((MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge")).postMessage(msg.toString());
        return reqId;
    }

    protected JSONObject call(String action, JSONObject payload) throws Exception {
        return await(post(action, payload));
    }

    protected JSONObject call(String action) throws Exception {
        return call(action, new JSONObject());
    }

    /** Runs the main looper until the reply to reqId arrives. */
    protected JSONObject await(String reqId) throws Exception {
        // Polls for up to 120 s, draining the looper each round so that work finishing on other
        // threads can post its reply, and sleeps 10 ms between rounds.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            drain();
            for (JSONObject m : messages) {
                // The whole record is scanned each round; earlier replies stay in it and never
                // match a different reqId.
                if ("reply".equals(m.optString("type")) && reqId.equals(m.optString("reqId"))) return m;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No reply to " + reqId);
    }

    /** Runs the main looper one task at a time, keeping each message the app sends to the page. */
    protected void drain() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // The argument to __onHostMessage( (16 characters) runs to the last ')'; it must be
            // one quoted JavaScript string, which JSONTokener unquotes and whose text is then
            // parsed as the message object.
            if (script != null && !script.equals(lastScript) && script.contains("__onHostMessage(")) {
                String quoted = script.substring(script.indexOf("__onHostMessage(") + 16, script.lastIndexOf(')'));
                try {
                    messages.add(new JSONObject((String) new JSONTokener(quoted).nextValue()));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // Updated for every script, including ones that aren't host messages.
            lastScript = script;
        }
    }

    /**
     * Returns the data of every drained event of this type, in arrival order; events not yet
     * drained are missing.
     */
    protected List<JSONObject> events(String eventType) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : messages) {
            if ("event".equals(m.optString("type")) && eventType.equals(m.optString("eventType"))) out.add(m.optJSONObject("data"));
        }
        return out;
    }

    /** Answers the document picker that the app opened, with the given files (none: closed). */
    protected void pick(File... files) throws Exception {
        ShadowActivity.IntentForResult request = null;
        // Up to 500 tries of 10 ms each, about 5 s, draining so that the app gets to start its
        // picker request.
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(10);
            drain();
            request = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("no picker was opened", request);
        // No files means the picker was closed, answered as cancelled with no data.
        if (files.length == 0) {
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        // The first file always goes in the result's data; if the request allowed multiple, all
        // files also go in ClipData, so the first appears in both places.
        Intent result = new Intent().setData(contentUri(files[0]));
        if (request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            ClipData clip = ClipData.newRawUri("files", contentUri(files[0]));
            for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(contentUri(files[i])));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** A document provider's Uri, which names the file as a picker's does. */
    private Uri contentUri(File file) {
        // The authority must match the app's own FileProvider, and the file must lie under one of
        // its roots, or getUriForFile throws.
        return FileProvider.getUriForFile(activity, "com.quaratro.ceoassistant.fileprovider", file);
    }

    /** Picks files through pickSingleFile / pickMultipleFiles and answers the paths of the copies. */
    protected List<String> pickFiles(File... files) throws Exception {
        // Exactly one file uses the single picker; any other count, zero included, uses the
        // multiple picker.
        String reqId = post(files.length == 1 ? "pickSingleFile" : "pickMultipleFiles", new JSONObject());
        pick(files);
        JSONObject data = await(reqId).getJSONObject("data");
        List<String> paths = new ArrayList<>();
        // A single pick answers with path, a multiple pick with a files array; both are read, so
        // either shape gives a list of paths.
        if (data.has("path")) paths.add(data.getString("path"));
        for (int i = 0; data.has("files") && i < data.getJSONArray("files").length(); i++) {
            paths.add(data.getJSONArray("files").getJSONObject(i).getString("path"));
        }
        return paths;
    }

    protected File tempFile(String name, byte[] content) throws Exception {
        // The folder is made on first use; writing a name again replaces the earlier content.
        File dir = new File(activity.getFilesDir(), "test-input");
        dir.mkdirs();
        File f = new File(dir, name);
        java.nio.file.Files.write(f.toPath(), content);
        return f;
    }
}
