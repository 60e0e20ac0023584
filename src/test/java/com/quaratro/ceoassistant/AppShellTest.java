package com.quaratro.ceoassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class AppShellTest extends BridgeTestBase {

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void startLoadsPageAndDeliversSharedUrlOnceLoaded() throws Exception {
        launch(share("https://video.example/watch?v=1"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:\\d+/app/index\\.html"));
        drain();
        assertTrue(events("sharedUrl").isEmpty());
        finishPage();
        assertEquals("https://video.example/watch?v=1", events("sharedUrl").get(0).getString("url"));

        controller.newIntent(share("https://video.example/2"));
        drain();
        assertEquals("https://video.example/2", events("sharedUrl").get(1).getString("url"));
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
}
