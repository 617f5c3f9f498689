package com.selnorex.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherActivityBringsUpTheBridgeWithBothPluginsAndAnswersThePage() throws Exception {
        BridgeActivity activity = BridgeTestSupport.launch();

        assertEquals(MainActivity.class, activity.getClass());
        assertNotNull(activity.getBridge().getPlugin("FieldTracking"));
        assertNotNull(activity.getBridge().getPlugin("StrongBiometric"));
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        JSONObject reply = BridgeTestSupport.call(activity, "FieldTracking", "getStatus", new JSONObject());
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // No start call precedes this one, so the status is expected to show tracking as inactive.
        assertEquals(false, reply.getJSONObject("data").getBoolean("active"));
    }
}
