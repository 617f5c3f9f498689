/*
 * Drives the FieldTracking plugin through Capacitor's bridge as the page does, and checks its
 * replies against FieldTrackingStore and against the services Robolectric records as started or
 * stopped. Each test launches a new activity in the @Before method. Tests whose start must succeed
 * grant precise location first. Points are written straight into the store with queue, so the
 * status, read and acknowledge calls see a known set of points without the location service
 * running. Results arrive under data and failures under error.message.
 */
package com.selnorex.fieldtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;
import com.selnorex.attendance.BridgeTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldTrackingPluginTest {
    private static final String SESSION = "0f8e4d7a-5c1b-4e0a-9d3f-2b6c8a1e7f40";
    private static final String SERVER = "http://127.0.0.1:8089";

    /**
     * This is the same Application the plugin runs in, so FieldTrackingStore calls here read and
     * write the storage the plugin uses.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private BridgeActivity activity;

    @Before
    public void launch() throws Exception {
        activity = BridgeTestSupport.launch();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return BridgeTestSupport.call(activity, "FieldTracking", method, options);
    }

    private JSONObject start(String sessionUuid, String serverUrl) throws Exception {
        return call("start", new JSONObject().put("sessionUuid", sessionUuid).put("serverUrl", serverUrl));
    }

    /** Queues a point with the fields FieldTrackingService writes. */
    private void queue(String sessionUuid, String clientPointId) throws Exception {
        // Points go straight into the store and bypass FieldTrackingService. The sessionUuid on
        // each point decides which session's counts and reads include it.
        FieldTrackingStore.append(application, new JSONObject()
                .put("sessionUuid", sessionUuid)
                .put("clientPointId", clientPointId)
                .put("capturedAt", "2026-12-16T08:30:00.000Z")
                .put("latitude", 6.9271)
                .put("longitude", 79.8612)
                .put("accuracyMeters", 12.5)
                .put("speedMps", JSONObject.NULL)
                .put("headingDegrees", JSONObject.NULL));
    }

    @Test
    public void startStoresTheSessionAndStartsTheForegroundService() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        JSONObject reply = start(SESSION, SERVER + "/");

        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertTrue(reply.getJSONObject("data").getBoolean("active"));
        assertEquals(SESSION, reply.getJSONObject("data").getString("sessionUuid"));
        assertEquals(SERVER, FieldTrackingStore.getServerUrl(application));
        // Robolectric records a started service's intent instead of running it. The test therefore
        // checks the component, action and session extra the intent carries.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(FieldTrackingService.class.getName(), started.getComponent().getClassName());
        assertEquals(FieldTrackingService.ACTION_START, started.getAction());
        assertEquals(SESSION, started.getStringExtra(FieldTrackingService.EXTRA_SESSION_UUID));
    }

    @Test
    public void startRejectsABlankSessionABadServerUrlAndAMissingPermission() throws Exception {
        // This call comes before any permission is granted, so the permission error is reported
        // even though the session and URL are valid.
        assertEquals("Precise location permission is required before field tracking can start.",
                start(SESSION, SERVER).getJSONObject("error").getString("message"));

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Field tracking session UUID is required.",
                start("  ", SERVER).getJSONObject("error").getString("message"));
        // An ftp URL is refused, so the URL check looks at the scheme and not only at whether a
        // URL is present.
        assertEquals("A valid CylaZa server URL is required.",
                start(SESSION, "ftp://127.0.0.1").getJSONObject("error").getString("message"));
        // None of the three rejected calls, including the one with a session of only spaces,
        // stored a session or started the service.
        assertFalse(FieldTrackingStore.isActive(application));
        assertEquals(null, shadowOf(application).getNextStartedService());
    }

    @Test
    public void stopClearsTheSessionAndStopsTheService() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(SESSION, SERVER);

        JSONObject data = call("stop", new JSONObject()).getJSONObject("data");

        assertFalse(data.getBoolean("active"));
        // After stop, data leaves sessionUuid out entirely rather than setting it to null.
        assertFalse(data.has("sessionUuid"));
        assertEquals(FieldTrackingService.class.getName(),
                shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void getStatusCountsOnlyTheStoredSessionsPoints() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(SESSION, SERVER);
        queue(SESSION, "p1");
        queue("another-session", "p2");
        queue(SESSION, "p3");

        JSONObject data = call("getStatus", new JSONObject()).getJSONObject("data");

        assertTrue(data.getBoolean("active"));
        assertEquals(SESSION, data.getString("sessionUuid"));
        // Of the three queued points, p1 and p3 belong to the stored session and p2 to another, so
        // the count is 2.
        assertEquals(2, data.getInt("queuedCount"));
    }

    @Test
    public void readQueuedPointsFiltersBySessionAndClampsTheLimit() throws Exception {
        // This test makes no start call and grants no permission, because reading the queue needs
        // neither. The session comes from the options.
        for (int index = 0; index < 3; index += 1) queue(SESSION, "p" + index);
        queue("another-session", "other");

        JSONArray points = call("readQueuedPoints", new JSONObject().put("sessionUuid", SESSION).put("limit", 10))
                .getJSONObject("data").getJSONArray("points");
        // The limit of 10 is above this session's 3 points, so all of them come back with p0
        // first, the order in which they were queued.
        assertEquals(3, points.length());
        JSONObject first = points.getJSONObject(0);
        assertEquals("p0", first.getString("clientPointId"));
        // Returned points drop sessionUuid. A null speed and a null heading stay as explicit JSON
        // nulls rather than being left out.
        assertFalse(first.has("sessionUuid"));
        assertEquals(12.5, first.getDouble("accuracyMeters"), 0.0);
        assertTrue(first.has("speedMps") && first.isNull("speedMps"));
        assertTrue(first.has("headingDegrees") && first.isNull("headingDegrees"));

        // With no sessionUuid all four points qualify, and a limit of 0 is expected to still
        // return one point.
        assertEquals(1, call("readQueuedPoints", new JSONObject().put("limit", 0))
                .getJSONObject("data").getJSONArray("points").length());
    }

    @Test
    public void acknowledgePointsRemovesExactlyTheGivenIds() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(SESSION, SERVER);
        queue(SESSION, "p1");
        queue(SESSION, "p2");
        queue(SESSION, "p3");

        JSONObject data = call("acknowledgePoints",
                new JSONObject().put("clientPointIds", new JSONArray().put("p1").put("p3").put("unknown")))
                .getJSONObject("data");

        // The call removes p1 and p3. The unknown id matches nothing and is not counted, which
        // leaves only p2 queued.
        assertEquals(2, data.getInt("removed"));
        assertEquals(1, data.getInt("queuedCount"));
        assertEquals("p2", FieldTrackingStore.read(application, 10, SESSION).getJSONObject(0).getString("clientPointId"));
    }
}
