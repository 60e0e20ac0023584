/*
 * Robolectric tests that launch the app shell and drive it the way the page and the system would:
 * share intents, bridge actions sent with call, back presses and link clicks. The checks use
 * shadows to see which URL the WebView loaded, which events reached the page and which intents the
 * activity started. Each test first launches the activity and, for most, a loaded page. Several
 * actions only act after drain, so they are checked after it.
 */
package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class AppShellTest extends BridgeTestBase {

    /**
     * This is the plain-text share intent another app sends when the user shares a link.
     */
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void startLoadsPageAndDeliversSharedUrlOnceLoaded() throws Exception {
        launch(share("https://video.example/watch?v=1"));
        // The page comes from the local server's /app/index.html on whatever port the server got.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/app/index\\.html"));
        drain();
        // Before the page has finished loading, the shared URL is held back and no sharedUrl event
        // is sent.
        assertTrue(events("sharedUrl").isEmpty());
        finishPage();
        assertEquals("https://video.example/watch?v=1", events("sharedUrl").get(0).getString("url"));

        // A share arriving while the app is open is delivered as a second event.
        controller.newIntent(share("https://video.example/2"));
        drain();
        assertEquals("https://video.example/2", events("sharedUrl").get(1).getString("url"));
        // Text that is only whitespace produces no event, so the count stays at 2.
        controller.newIntent(share("   "));
        drain();
        assertEquals(2, events("sharedUrl").size());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        launchWithPage();
        JSONObject reply = call("noSuchThing");
        assertFalse(reply.getBoolean("ok"));
        assertEquals("Unsupported action: noSuchThing", reply.getString("error"));
    }

    @Test
    public void backKeyAsksThePageFirst() throws Exception {
        launchWithPage();
        // The back press is first offered to the page's __onHardwareBack script.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__onHardwareBack"));
        ValueCallback<String> answer = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // "true" means the page handled back, so the activity stays. "false" lets the activity
        // finish.
        answer.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        answer.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOutsideTheAppOpenOutside() throws Exception {
        launchWithPage();
        // A link to another site returns true, so the WebView does not load it, and an ACTION_VIEW
        // for it is started instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/help"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());
        // A page under the local server's own address loads inside the WebView and starts nothing.
        String own = shadowOf(webView).getLastLoadedUrl().replace("index.html", "other.html");
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, own));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clipboardCopyThenPaste() throws Exception {
        launchWithPage();
        // The text copied through the bridge must be both the system clipboard's first item and
        // what pasteClipboard returns under data.text.
        assertTrue(call("copyClipboard", new JSONObject().put("text", "https://clip.example/v")).getBoolean("ok"));
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://clip.example/v", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("https://clip.example/v", call("pasteClipboard").getJSONObject("data").getString("text"));
    }

    @Test
    public void fileAndSettingsActionsStartTheirIntents() throws Exception {
        launchWithPage();
        // The file is placed under the files folder, which the FileProvider exposes as app_files.
        File out = new File(activity.getFilesDir(), "Exports/Data/report.csv");
        out.getParentFile().mkdirs();
        java.nio.file.Files.write(out.toPath(), "a,b\n".getBytes());

        call("openWebUrl", new JSONObject().put("url", "https://vendor.example/help"));
        drain();
        assertEquals(Uri.parse("https://vendor.example/help"), shadowOf(activity).getNextStartedActivity().getData());

        call("openExternalFile", new JSONObject().put("path", out.getAbsolutePath()));
        drain();
        // The started intent carries the real view intent in its EXTRA_INTENT.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.quaratro.ceoassistant.fileprovider/app_files/Exports/Data/report.csv", view.getDataString());
        // The type is text/csv without the charset that guessMime adds.
        assertEquals("text/csv", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Both actions produce the same kind of ACTION_SEND, with the file's content URI as the
        // stream and a read grant.
        for (String action : new String[]{"shareFile", "revealInExplorer"}) {
            call(action, new JSONObject().put("path", out.getAbsolutePath()));
            drain();
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        // A path that does not exist starts nothing for either action.
        call("shareFile", new JSONObject().put("path", out.getAbsolutePath() + ".missing"));
        call("openExternalFile", new JSONObject().put("path", out.getAbsolutePath() + ".missing"));
        drain();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The package name given by the page becomes the package: URI of the app details screen.
        call("openAppSettings", new JSONObject().put("packageName", "org.example.app"));
        drain();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:org.example.app", details.getDataString());

        call("openBatterySettings");
        drain();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
