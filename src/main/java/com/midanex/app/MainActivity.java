package com.midanex.app;

import android.content.Intent;
import android.os.Bundle;

import com.midanex.app.push.MidanexPushPlugin;
import com.midanex.app.push.PushPoller;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // Capacitor bridge there with the plugins registered so far.
        registerPlugin(MidanexPushPlugin.class);
        super.onCreate(savedInstanceState);
        // Strip the Android-WebView marker from the UA.
        String ua = bridge.getWebView().getSettings().getUserAgentString();
        if (ua != null && ua.contains("wv")) {
            bridge.getWebView().getSettings().setUserAgentString(ua.replace("; wv", ""));
        }
    }

    /**
     * A notification tap while the activity is running arrives here with the push
     * payload in its intent. Reports "click" and opens the pushed path in the WebView.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The bridge is only usable once onCreate has run.
        if (intent == null || bridge == null) return;

        String pushUrl = intent.getStringExtra(PushPoller.EXTRA_URL);
        if (pushUrl == null) return;

        // A missing delivery extra reads as 0, which sendEvent treats as nothing to report.
        long d = intent.getLongExtra(PushPoller.EXTRA_DELIVERY, 0);
        String h = intent.getStringExtra(PushPoller.EXTRA_HASH);

        // Consume the URL extra so the same intent isn't handled twice.
        intent.removeExtra(PushPoller.EXTRA_URL);

        // Network I/O is not allowed on the main thread, so the report runs on its own thread.
        new Thread(() -> PushPoller.sendEvent(getApplicationContext(), d, h, "click")).start();

        String base = PushPoller.apiBase(this);
        // Only paths under /app are opened, joined to the stored base. An empty base means
        // enable() never stored one.
        if (pushUrl.startsWith("/app") && !base.isEmpty()) {
            bridge.getWebView().post(() ->
                bridge.getWebView().loadUrl(base + pushUrl)
            );
        }
    }
}
