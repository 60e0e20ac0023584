/*
 * Host stand-in (test class path only): starts the app under Robolectric for a person to try, and
 * plays the host's part and no more. It sets up the device stand-ins (DeviceHost), launches the real
 * MainActivity (with a shared URL when -Dshared.url is given), plays the WebView: reports the page
 * finished, hands each stdin line that is a JSON message to AndroidBridge.postMessage and prints each
 * message the app sends to the page as one JSON line. Other stdin lines:
 *   pick FILE...   answers the open document picker with these files (none: closes it)
 *   share TEXT     shares text/plain to the running app
 *   back           passes the back key (the page, having nothing open, lets the app close)
 *   quit           ends the session
 * At the end of stdin the session closes once every message passed on has its reply; a picker still
 * open then is closed, as `pick` alone closes it.
 * Lines starting with {"host": report the page's address, the pickers and the intents the app starts.
 */
package com.quaratro.ceoassistant.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.quaratro.ceoassistant.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

public class Start {
    private static final String EOF = new String("end of stdin");

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Session.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        private MainActivity activity;
        private WebView webView;
        private ShadowActivity.IntentForResult picker;
        private String lastScript;
        /** The reqIds of the messages passed on that have no reply yet. */
        private final List<String> pending = new ArrayList<>();

        @Test
        public void run() throws Exception {
            DeviceHost.setUp();
            String shared = System.getProperty("shared.url");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    shared == null ? null : share(shared)).setup();
            activity = controller.get();
            webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            String page = shadowOf(webView).getLastLoadedUrl();
            host(new JSONObject().put("host", "page").put("url", page));
            shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) lines.add(line);
                } catch (Exception ignored) {
                }
                lines.add(EOF);
            });
            reader.setDaemon(true);
            reader.start();

            boolean ended = false;
            while (!activity.isFinishing() && !(ended && pending.isEmpty())) {
                pump();
                if (ended && picker != null) answerPicker("");
                String line = ended ? null : lines.poll(20, TimeUnit.MILLISECONDS);
                if (line == EOF) ended = true; // the reader's own mark, not a typed line
                if (ended) {
                    Thread.sleep(20);
                    continue;
                }
                if (line == null || line.isBlank()) continue;
                line = line.trim();
                if (line.equals("quit")) break;
                if (line.startsWith("{")) {
                    pending.add(reqId(line));
                    ((MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge")).postMessage(line);
                } else if (line.startsWith("pick")) {
                    answerPicker(line.substring(4).trim());
                } else if (line.startsWith("share ")) {
                    controller.newIntent(share(line.substring(6)));
                } else if (line.equals("back")) {
                    activity.getOnBackPressedDispatcher().onBackPressed();
                    ValueCallback<String> answer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
                    if (answer != null) answer.onReceiveValue("false");
                } else {
                    host(new JSONObject().put("host", "unknown").put("line", line));
                }
            }
            pump();
            host(new JSONObject().put("host", "closed"));
            controller.pause().stop().destroy();
        }

        private static Intent share(String text) {
            return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        }

        /** Runs the main looper one task at a time, printing what the app sends to the page and starts. */
        private void pump() throws Exception {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            do {
                if (!main.isIdle()) main.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                if (script != null && !script.equals(lastScript) && script.contains("__onHostMessage(")) {
                    String quoted = script.substring(script.indexOf("__onHostMessage(") + 16, script.lastIndexOf(')'));
                    JSONObject message = new JSONObject(new JSONTokener(quoted).nextValue().toString());
                    System.out.println(message);
                    if ("reply".equals(message.optString("type"))) pending.remove(message.optString("reqId"));
                }
                lastScript = script;
                ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                if (started != null && started.requestCode >= 0) {
                    picker = started;
                    host(new JSONObject().put("host", "picker").put("intent", started.intent.toUri(Intent.URI_INTENT_SCHEME)));
                } else if (started != null) {
                    Intent inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    host(new JSONObject().put("host", "intent").put("intent", started.intent.toUri(Intent.URI_INTENT_SCHEME))
                            .put("chooserFor", inner == null ? JSONObject.NULL : inner.toUri(Intent.URI_INTENT_SCHEME)));
                }
            } while (!main.isIdle());
        }

        /** Plays a document provider: the named files are offered under their names. */
        private void answerPicker(String names) throws Exception {
            for (int i = 0; i < 500 && picker == null; i++) {
                Thread.sleep(20);
                pump();
            }
            if (picker == null) {
                host(new JSONObject().put("host", "picker").put("error", "no picker is open"));
                return;
            }
            ShadowActivity.IntentForResult request = picker;
            picker = null;
            if (names.isEmpty()) {
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
                return;
            }
            File offered = new File(activity.getFilesDir(), "picker");
            offered.mkdirs();
            ClipData clip = null;
            Uri first = null;
            for (String name : names.split("\\s+")) {
                File copy = new File(offered, new File(name).getName());
                Files.copy(new File(name).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", copy);
                if (first == null) {
                    first = uri;
                    clip = ClipData.newRawUri("files", uri);
                } else {
                    clip.addItem(new ClipData.Item(uri));
                }
            }
            Intent result = new Intent().setData(first);
            if (request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) result.setClipData(clip);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        }

        /** The reqId the app answers a message under ("" when it can't read one). */
        private static String reqId(String message) {
            try {
                return new JSONObject(message).optString("reqId", "");
            } catch (Exception e) {
                return "";
            }
        }

        private static void host(JSONObject line) {
            System.out.println(line);
        }
    }
}
