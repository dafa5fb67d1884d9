/*
 * Keeps all push state in one private preferences file: a lazily created device token, an enabled
 * flag and the API base URL. enable stores the flag and base, then schedules a unique periodic
 * PollWorker job; disable clears the flag and cancels that job. Each poll posts the token to the
 * server, shows each returned message as a notification whose tap reopens MainActivity with the
 * delivery id and hash as extras, and reports a "delivered" event for it. All HTTP goes through
 * post, which returns the response body as a string.
 */
package com.midanex.app.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.midanex.app.MainActivity;
import com.midanex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Midanex native notification poller.
 *
 * A background task every 30 minutes asks the server for notifications meant for
 * this device and shows them. Nothing is scheduled until enable() is called.
 */
public final class PushPoller {
    private static final String PREFS = "midanex_push";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_BASE = "api_base";
    private static final String CHANNEL = "midanex_news";
    private static final String WORK_NAME = "midanex_push_poll";
    private static final long POLL_MINUTES = 30;
    /**
     * Applied separately to connecting and to each read, so a slow server is given up on after 12
     * seconds at either stage.
     */
    private static final int TIMEOUT_MS = 12000;
    /** Intent extras for the notification tap deep-link. */
    public static final String EXTRA_URL = "midanex_push_url";
    /**
     * The delivery id and hash ride along on the tap so MainActivity can report the "click" event
     * through sendEvent.
     */
    public static final String EXTRA_DELIVERY = "midanex_push_d";
    public static final String EXTRA_HASH = "midanex_push_h";

    private PushPoller() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stable per-device identifier (SecureRandom 32 bytes, created once). */
    public static String token(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String t = p.getString(KEY_TOKEN, null);
        // Created on the first call from any path, status or poll, and stored, so every later call
        // reads the same value; 32 bytes encode to 43 URL-safe characters without padding.
        if (t == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            t = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            p.edit().putString(KEY_TOKEN, t).apply();
        }
        return t;
    }

    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ENABLED, false);
    }

    public static String apiBase(Context ctx) {
        return prefs(ctx).getString(KEY_BASE, "");
    }

    /** Turns on 30-minute polling and stores the API base URL. */
    public static void enable(Context ctx, String apiBase) {
        // The base is stored without checks here; the plugin passes only https URLs.
        prefs(ctx).edit().putBoolean(KEY_ENABLED, true).putString(KEY_BASE, apiBase).apply();
        schedule(ctx);
    }

    public static void disable(Context ctx) {
        prefs(ctx).edit().putBoolean(KEY_ENABLED, false).apply();
        // The flag is cleared before cancelling, so a worker run that starts afterwards sees it in
        // poll and returns 0.
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME);
    }

    public static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
            PollWorker.class, POLL_MINUTES, TimeUnit.MINUTES)
            .setConstraints(c)
            .build();
        // KEEP leaves an existing job with this name and its timing in place, so repeated calls
        // from load and enable don't restart the 30-minute cycle; runs wait for a network
        // connection.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
        );
    }

    /**
     * One sync round. Returns the number of notifications shown. Network and JSON
     * errors are thrown to the caller. The same delivery id always maps to the same
     * Android notification id, so a repeated message replaces rather than duplicates.
     */
    public static int poll(Context ctx) throws IOException, JSONException {
        String base = apiBase(ctx);
        // Returning 0 instead of throwing lets a run after disable, or before any base is stored,
        // succeed quietly.
        if (!isEnabled(ctx) || base.isEmpty()) return 0;
        JSONObject body = new JSONObject().put("token", token(ctx));
        String res = post(base + "/api/v1/push/native/poll", body.toString());
        // A response without a "messages" array counts as zero shown; a body that is not a JSON
        // object throws JSONException, which PollWorker turns into failure.
        JSONArray msgs = new JSONObject(res).optJSONArray("messages");
        if (msgs == null) return 0;
        int shown = 0;
        for (int i = 0; i < msgs.length(); i++) {
            // A non-object element throws and stops the loop; notifications already shown stay up
            // and their events were already sent.
            JSONObject m = msgs.getJSONObject(i);
            if (show(ctx, m)) {
                shown++;
                // Sent synchronously on the polling thread; sendEvent swallows its own errors, so
                // a failed report never changes the count.
                sendEvent(ctx, m.optLong("d"), m.optString("h"), "delivered");
            }
        }
        return shown;
    }

    /** @return whether the notification was actually shown (notifications enabled at OS level). */
    private static boolean show(Context ctx, JSONObject m) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // Checked first so OS-level blocking counts as not shown and no "delivered" event goes
        // out.
        if (!nm.areNotificationsEnabled()) return false;
        ensureChannel(ctx);

        long d = m.optLong("d");
        // SINGLE_TOP hands a tap to a MainActivity already on top through onNewIntent; a missing
        // "url" falls back to "/app/", which passes the /app prefix check there.
        Intent tap = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_URL, m.optString("url", "/app/"))
            .putExtra(EXTRA_DELIVERY, d)
            .putExtra(EXTRA_HASH, m.optString("h"));
        // Example: d = 2147483650 gives 2147483650 % 2147483647 = 3; a message without "d" gives
        // 0. The value is both the PendingIntent request code and the notification id.
        int reqCode = (int) (d % Integer.MAX_VALUE);
        PendingIntent pi = PendingIntent.getActivity(
            ctx, reqCode, tap,
            // Replace the extras of an existing PendingIntent with the same request code.
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_midanex)
            .setContentTitle(m.optString("title", "Midanex"))
            .setContentText(m.optString("body"))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(m.optString("body")))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try {
            nm.notify(reqCode, b.build());
            return true;
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS was revoked after the last check: never crash the worker,
            // just don't show this notification.
            return false;
        }
    }

    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so calling this
            // before every notification keeps a single channel.
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "خبرها و چالش‌ها", NotificationManager.IMPORTANCE_DEFAULT
            );
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    /** Best-effort event report; failures are ignored. */
    public static void sendEvent(Context ctx, long d, String h, String e) {
        String base = apiBase(ctx);
        // Absent fields arrive here as the opt defaults 0 and "", so events for messages without
        // "d" or "h" are skipped, as is everything before a base is stored.
        if (d <= 0 || h == null || h.isEmpty() || base.isEmpty()) return;
        try {
            JSONObject body = new JSONObject().put("d", d).put("h", h).put("e", e);
            // The response body is read and discarded; only a non-2xx status or a network error
            // throws, and both are swallowed.
            post(base + "/api/v1/push/event", body.toString());
        } catch (IOException | JSONException ignored) {
        }
    }

    private static String post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Checked before reading, since the connection's input stream throws on error statuses
            // anyway; from PollWorker this IOException leads to a retry.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on success, on a bad status and on write failures alike, releasing the
            // connection each time.
            connection.disconnect();
        }
    }
}
