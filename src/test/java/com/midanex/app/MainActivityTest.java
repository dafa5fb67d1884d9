package com.midanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginAndAPlainUserAgent() {
        MainActivity activity = AppTestSupport.launch().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        assertEquals("MidanexPush", bridge.getPlugin("MidanexPush").getId());
        String ua = bridge.getWebView().getSettings().getUserAgentString();
        assertFalse(ua, ua.contains("; wv"));
        assertTrue(ua, ua.contains("Build/AP3A) AppleWebKit"));
    }
}
