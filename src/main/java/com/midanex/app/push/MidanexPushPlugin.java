/*
 * Exposes the notification poller to the web layer as the MidanexPush plugin, delegating to
 * PushPoller's static methods, which keep their state in shared preferences. status, enable and
 * disable all resolve with the same state object of permission, enabled flag and token. enable
 * checks the base URL, may detour through the permission prompt, and then reaches finishEnable
 * directly or from the permission callback; pollNow runs one poll on a new thread.
 */
package com.midanex.app.push;

import android.Manifest;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "MidanexPush",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
    }
)
public class MidanexPushPlugin extends Plugin {

    @Override
    public void load() {
        // Re-schedules on every plugin load while enabled; the KEEP policy in schedule leaves an
        // already queued job as it is.
        if (PushPoller.isEnabled(getContext())) PushPoller.schedule(getContext());
    }

    private boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private String permission() {
        // Notifications can be blocked at OS level; report that real state first.
        if (NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
            return "granted";
        }
        if (!needsRuntimePermission()) {
            return "denied";
        }
        // Reached only on API 33+ with notifications off: DENIED reports "denied", any other state
        // "prompt", meaning a request can still be made.
        return getPermissionState("notifications") == PermissionState.DENIED ? "denied" : "prompt";
    }

    private JSObject state() {
        JSObject data = new JSObject();
        data.put("permission", permission());
        data.put("enabled", PushPoller.isEnabled(getContext()));
        data.put("token", PushPoller.token(getContext()));
        return data;
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(state());
    }

    @PluginMethod
    public void enable(PluginCall call) {
        String apiBase = call.getString("apiBase", "");
        if (apiBase == null || !apiBase.startsWith("https://")) {
            call.reject("invalid apiBase");
            return;
        }
        // Below API 33 there is no prompt, so this goes straight on; finishEnable still turns
        // polling on only when the OS reports notifications enabled.
        if (needsRuntimePermission() && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationsResult");
            return;
        }
        finishEnable(call);
    }

    @PermissionCallback
    private void notificationsResult(PluginCall call) {
        finishEnable(call);
    }

    private void finishEnable(PluginCall call) {
        // apiBase is read again from the same call, already checked in enable; when permission is
        // not granted the call still resolves, with enabled unchanged.
        if ("granted".equals(permission())) PushPoller.enable(getContext(), call.getString("apiBase"));
        call.resolve(state());
    }

    @PluginMethod
    public void disable(PluginCall call) {
        PushPoller.disable(getContext());
        call.resolve(state());
    }

    @PluginMethod
    public void pollNow(PluginCall call) {
        new Thread(() -> {
            try {
                JSObject data = new JSObject();
                data.put("shown", PushPoller.poll(getContext()));
                call.resolve(data);
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        }).start();
    }
}
