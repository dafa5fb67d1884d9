/*
 * Launches MainActivity under Robolectric with a WebView package and a default user agent set as
 * on a phone, then drives Capacitor's bridge as the web page would. post() hands a JSON message to
 * the "androidBridge" JavaScript interface under a fresh callback id. answer() idles the main
 * looper until the last evaluated JavaScript carries that id, then parses its argument. call()
 * chains the two. launch() must run first, since post and answer read the activity's bridge.
 */
package com.midanex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity on a device that has what a phone has, and calls the plugin as the web front end does. */
public final class AppTestSupport {
    /**
     * MainActivityTest expects the app to turn this into a string without "; wv", where
     * "Build/AP3A" is followed directly by ") AppleWebKit".
     */
    private static final String DEVICE_UA = "Mozilla/5.0 (Linux; Android 15; Pixel 8 Build/AP3A; wv) "
        + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.81 Mobile Safari/537.36";
    /**
     * Incremented before each use, so the first id is "1"; nothing in this class resets it.
     */
    private static int lastCallbackId;

    private AppTestSupport() {}

    /** Robolectric has no ServiceWorkerController; a phone's WebView has one. Named in robolectric.properties. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call builds a new controller whose settings are null and which drops any client
            // it is given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    public static ActivityController<MainActivity> launch() {
        // The WebView package and user agent are set before the activity is built, so they are
        // already in place during its onCreate; setup() then drives it through create, start and
        // resume.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.81";
        ShadowWebView.setCurrentWebViewPackage(webView);
        RoboWebSettings.setDefaultUserAgentOverride(DEVICE_UA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts a plugin call to the androidBridge interface, as Capacitor's JS does; returns its callback id. */
    public static String post(MainActivity activity, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++lastCallbackId);
        // The cast relies on the bridge having registered a MessageHandler under the name
        // "androidBridge".
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // pluginId is fixed, so every call from these helpers goes to MidanexPush; the options go
        // in as a nested JSON object.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "MidanexPush")
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Waits for the answer that the bridge sends to the WebView for this call. */
    public static JSONObject answer(MainActivity activity, String id) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Checks every 10 ms for up to 30 s. Each pass idles the main looper so that queued bridge
        // work runs. Only the last evaluated script is read, so an answer that is overwritten
        // before the next check is missed.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // For a script of the form name({...}), everything up to the first '(' and the
                // final character are dropped, leaving {...}.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
            }
        }
        throw new AssertionError("no answer to call " + id);
    }

    public static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        // Blocks until the answer arrives or answer() gives up with an AssertionError.
        return answer(activity, post(activity, method, options));
    }
}
