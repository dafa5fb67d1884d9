/*
 * Calls the MidanexPush plugin's methods (status, enable, disable, pollNow) through the bridge and
 * checks the answers against state outside the WebView. That state covers the stored API base, the
 * unique WorkManager job "midanex_push_poll", the posted notifications, and the events that the
 * loopback HTTPS server records. Each test gets a fresh test WorkManager, a new server and a
 * launched activity, and the server is closed afterwards. enable() also stands in for the user by
 * answering the permission dialog that the plugin opens.
 */
package com.midanex.app.push;

import static com.midanex.app.AppTestSupport.answer;
import static com.midanex.app.AppTestSupport.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.midanex.app.AppTestSupport;
import com.midanex.app.MainActivity;
import com.midanex.stub.PushApiServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** Calls the plugin through Capacitor's bridge, as the web front end does. */
@RunWith(RobolectricTestRunner.class)
public class MidanexPushPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's notification manager; its enabled flag drives the permission state that status
     * and enable report.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private PushApiServer server;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        server = new PushApiServer();
        activity = AppTestSupport.launch().get();
    }

    @After
    public void stop() {
        server.close();
    }

    private List<WorkInfo> work() throws Exception {
        // Lists every job under the unique name, including cancelled ones; get() blocks on the
        // future.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("midanex_push_poll").get();
    }

    private JSONObject data(String method) throws Exception {
        // Returns only the "data" of the answer, which assumes the call succeeded.
        return call(activity, method, new JSONObject()).getJSONObject("data");
    }

    /** Calls enable with the stand-in's base and answers the notification permission request. */
    private JSONObject enable(boolean allow) throws Exception {
        // Uses post rather than call, because the plugin does not answer until the permission
        // result has been delivered below.
        String id = AppTestSupport.post(activity, "enable", new JSONObject().put("apiBase", server.base()));
        ShadowActivity.PermissionsRequest request = null;
        // The request appears asynchronously; this waits up to 30 s, and a null request would fail
        // on the next line.
        for (int i = 0; i < 3000 && request == null; i++, Thread.sleep(10)) {
            request = shadowOf(activity).getLastRequestedPermission();
        }
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The permission is granted before the result is delivered, so that a check of the current
        // state agrees with the result.
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int result = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The result goes through the activity, which is how Capacitor routes it back to the
        // plugin that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        return answer(activity, id).getJSONObject("data");
    }

    @Test
    public void statusGivesThePermissionStateAndAStableToken() throws Exception {
        JSONObject first = data("status");
        // Robolectric reports notifications as enabled by default, which gives "granted"; once
        // they are turned off, the state reads "prompt".
        assertEquals("granted", first.getString("permission"));
        assertFalse(first.getBoolean("enabled"));
        // The token is 43 characters long and stays the same across calls, so it is kept between
        // them rather than made per call.
        assertEquals(43, first.getString("token").length());
        notifications.setNotificationsEnabled(false);
        JSONObject second = data("status");
        assertEquals("prompt", second.getString("permission"));
        assertEquals(first.getString("token"), second.getString("token"));
    }

    @Test
    public void enableRejectsABaseThatIsNotHttps() throws Exception {
        // An http base and a missing apiBase both reject with the same message.
        for (JSONObject options : new JSONObject[] {new JSONObject().put("apiBase", "http://localhost"), new JSONObject()}) {
            JSONObject answer = call(activity, "enable", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("invalid apiBase", answer.getJSONObject("error").getString("message"));
        }
        // No job is enqueued when the base is rejected.
        assertTrue(work().isEmpty());
    }

    @Test
    public void enableAllowedStoresTheBaseAndSchedulesPolling() throws Exception {
        assertTrue(enable(true).getBoolean("enabled"));
        assertEquals(server.base(), PushPoller.apiBase(app));
        assertEquals(1, work().size());
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
    }

    @Test
    public void enableDeniedResolvesDisabledAndSchedulesNothing() throws Exception {
        // With notifications off and the request denied, the permission reads "denied".
        notifications.setNotificationsEnabled(false);
        JSONObject data = enable(false);
        assertFalse(data.getBoolean("enabled"));
        assertEquals("denied", data.getString("permission"));
        assertTrue(work().isEmpty());
    }

    @Test
    public void disableCancelsPollingAndKeepsTheToken() throws Exception {
        String token = PushPoller.token(app);
        PushPoller.enable(app, server.base());
        JSONObject data = data("disable");
        assertFalse(data.getBoolean("enabled"));
        assertEquals(token, data.getString("token"));
        // Cancelling keeps the job listed under the unique name, in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }

    @Test
    public void pollNowShowsEachQueuedMessageAndReportsItDelivered() throws Exception {
        PushPoller.enable(app, server.base());
        String token = PushPoller.token(app);
        JSONObject[] messages = {
            server.queue(token, "Challenge", "A new challenge", "/app/challenges/7"),
            server.queue(token, "News", "This week's news", "/app/news/3")
        };
        // shown counts the notifications posted by this poll: two messages give 2.
        assertEquals(2, data("pollNow").getInt("shown"));
        assertEquals(2, notifications.size());
        List<String> delivered = new ArrayList<>();
        for (JSONObject m : messages) {
            // Each notification is posted under its delivery number d, so d=1 and d=2 give ids 1
            // and 2.
            Notification n = notifications.getNotification((int) m.getLong("d"));
            assertEquals(m.getString("title"), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(m.getString("body"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(m.getString("url"), tap.getStringExtra(PushPoller.EXTRA_URL));
            // The default of 0 makes a missing delivery extra fail the comparison.
            assertEquals(m.getLong("d"), tap.getLongExtra(PushPoller.EXTRA_DELIVERY, 0));
            assertEquals(m.getString("h"), tap.getStringExtra(PushPoller.EXTRA_HASH));
            delivered.add("delivered " + m.getLong("d") + " " + m.getString("h"));
        }
        // Delivered events arrive in queue order, one per message.
        assertEquals(delivered, server.events());
    }

    @Test
    public void pollNowShowsNothingWhenDisabledAndRejectsWhenTheServerErrs() throws Exception {
        // Before enable, pollNow resolves with shown 0.
        assertEquals(0, data("pollNow").getInt("shown"));
        PushPoller.enable(app, server.base());
        // From here on every request gets status 500, so pollNow rejects with the message "HTTP
        // 500".
        server.fail(500, "{}");
        JSONObject answer = call(activity, "pollNow", new JSONObject());
        assertFalse(answer.getBoolean("success"));
        assertEquals("HTTP 500", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void startingAgainWithPollingEnabledSchedulesItKeepingTheQueuedJob() throws Exception {
        PushPoller.enable(app, server.base());
        List<WorkInfo> queued = work();
        AppTestSupport.launch();
        // A second launch leaves the queued job as it is, so the WorkInfo list (ids included) is
        // unchanged.
        assertEquals(queued, work());
        WorkManager.getInstance(app).cancelUniqueWork("midanex_push_poll");
        // Once the job has been cancelled, a launch enqueues it again.
        AppTestSupport.launch();
        assertEquals(1, work().size());
        assertEquals(WorkInfo.State.ENQUEUED, work().get(0).getState());
    }
}
