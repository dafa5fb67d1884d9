/*
 * Checks MainActivity end to end under Robolectric. It starts Capacitor's bridge with the
 * MidanexPush plugin and a user agent without the "; wv" marker. A tap on a polled notification
 * loads that notification's path on the stored API base, and the click is reported to the server
 * after the delivery. A tap intent is ignored when no base is stored or when its URL leads off
 * that base. WorkManager is initialised before each test because PushPoller.enable schedules work
 * through it.
 */
package com.midanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.midanex.app.push.PushPoller;
import com.midanex.stub.PushApiServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @Test
    public void startsTheBridgeWithThePluginAndAPlainUserAgent() {
        Bridge bridge = AppTestSupport.launch().get().getBridge();
        assertNotNull(bridge);
        assertEquals("MidanexPush", bridge.getPlugin("MidanexPush").getId());
        String ua = bridge.getWebView().getSettings().getUserAgentString();
        assertFalse(ua, ua.contains("; wv"));
        assertTrue(ua, ua.contains("Build/AP3A) AppleWebKit"));
    }

    @Test
    public void aTapOnAShownNotificationReportsTheClickAndOpensItsPath() throws Exception {
        try (PushApiServer server = new PushApiServer()) {
            ActivityController<MainActivity> controller = AppTestSupport.launch();
            PushPoller.enable(app, server.base());
            // Queued under this device's token, so the next poll by the app receives it.
            JSONObject m = server.queue(PushPoller.token(app), "Challenge", "A new challenge", "/app/challenges/7");
            assertEquals(1, PushPoller.poll(app));
            // The notification id is the delivery number d, cast to int.
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) m.getLong("d"));
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            // newIntent hands the tap to the running activity, as a tap does when the app is
            // already open; the idle then lets the resulting load run.
            controller.newIntent(tap);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
            assertEquals(server.base() + "/app/challenges/7", webView.getLastLoadedUrl());
            // The activity removes the URL extra from the intent it has handled.
            assertNull(tap.getStringExtra(PushPoller.EXTRA_URL));
            // Events arrive over HTTPS from outside the test thread, so this waits up to 30 s for
            // both of them.
            for (int i = 0; i < 3000 && server.events().size() < 2; i++) Thread.sleep(10);
            String dh = m.getLong("d") + " " + m.getString("h");
            // Delivery is reported before the click, and each event has the form "e d h".
            assertEquals(List.of("delivered " + dh, "click " + dh), server.events());
        }
    }

    @Test
    public void aTapOutsideAppOrWithoutAStoredBaseOpensNothing() {
        ActivityController<MainActivity> controller = AppTestSupport.launch();
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
        String started = webView.getLastLoadedUrl();
        // At this point no base is stored, so the relative path opens nothing.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(PushPoller.EXTRA_URL, "/app/news/3"));
        PushPoller.enable(app, "https://localhost:9");
        // A base is now stored, but this absolute URL is on another host, so it also opens
        // nothing.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra(PushPoller.EXTRA_URL, "https://elsewhere.test/app"));
        shadowOf(Looper.getMainLooper()).idle();
        // The last loaded URL is still the one from startup, which shows that neither intent
        // loaded a page.
        assertEquals(started, webView.getLastLoadedUrl());
    }
}
