/*
 * Runs FieldTrackingService as Android would after the plugin's start call, and checks which
 * location fixes it queues and when it uploads them. startTracking launches the app and calls
 * start through the bridge. It then builds the service from the intent Robolectric recorded and
 * keeps the controller, which @After destroys. Fixes go straight to the listener the service
 * registered. After each fix the test polls the service's private syncScheduled flag, so any
 * upload on the service's executor finishes before the queue or the server stub is inspected.
 */
package com.selnorex.fieldtracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.cylaza.server.FieldTrackingServerStub;
import com.getcapacitor.BridgeActivity;
import com.selnorex.attendance.BridgeTestSupport;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FieldTrackingServiceTest {
    private static final String SESSION = "7c2f9b1e-3a4d-4f6b-8e2a-5d1c0b9a8f73";
    private static final double LATITUDE = 6.9271;
    private static final double LONGITUDE = 79.8612;
    /** Degrees of latitude in 250 m. */
    private static final double NORTH_250_M = 250 / 111_195.0;

    private final Application application = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = application.getSystemService(LocationManager.class);
    private ServiceController<FieldTrackingService> controller;

    /** Starts tracking through the bridge, then does Android's part with the intent the plugin sent. */
    private FieldTrackingService startTracking(String serverUrl, boolean locationOn) throws Exception {
        BridgeActivity activity = BridgeTestSupport.launch();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
        JSONObject reply = BridgeTestSupport.call(activity, "FieldTracking", "start",
                new JSONObject().put("sessionUuid", SESSION).put("serverUrl", serverUrl));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // startCommand(0, 1) passes no flags and start id 1, as for a service's first start.
        controller = Robolectric.buildService(FieldTrackingService.class, shadowOf(application).getNextStartedService())
                .create()
                .startCommand(0, 1);
        // Starting may already have scheduled a sync, so it is awaited here and later checks do
        // not race it.
        awaitSyncIdle();
        return controller.get();
    }

    @After
    public void destroyService() {
        if (controller != null) controller.destroy();
    }

    private static Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(LONGITUDE);
        location.setAccuracy(accuracy);
        // 1,765,000,000,000 ms after the epoch is 2025-12-06T05:46:40Z. The first point must carry
        // this as capturedAt, in UTC with milliseconds.
        location.setTime(1_765_000_000_000L);
        return location;
    }

    private void deliver(Location location) throws Exception {
        // get(0) takes the first listener registered for the fix's provider, which is GPS for
        // every fix built here. The wait afterwards lets any upload triggered by the new point
        // finish.
        LocationListener listener = shadowOf(locationManager).getLocationUpdateListeners(location.getProvider()).get(0);
        listener.onLocationChanged(location);
        awaitSyncIdle();
    }

    /** Waits, bounded, until the sync that the service queued on its own executor has finished. */
    private void awaitSyncIdle() throws Exception {
        Field field = FieldTrackingService.class.getDeclaredField("syncScheduled");
        field.setAccessible(true);
        // The flag belongs to the service instance the controller built. If it is already false
        // the loop returns at once, and it fails after 10 seconds.
        AtomicBoolean scheduled = (AtomicBoolean) field.get(controller.get());
        long deadline = System.currentTimeMillis() + 10_000;
        while (scheduled.get()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("sync did not finish");
            Thread.sleep(5);
        }
    }

    private JSONArray queued() throws Exception {
        // A null session reads the points of every session, up to 500 of them.
        return FieldTrackingStore.read(application, 500, null);
    }

    @Test
    public void recordsFixesByTheDistanceAndAccuracyRules() throws Exception {
        FieldTrackingServerStub stopped = new FieldTrackingServerStub();
        stopped.close();
        // The stub is closed before tracking starts, so every upload fails and recorded points
        // stay queued for the assertions.
        FieldTrackingService service = startTracking(stopped.url(), true);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("cylaza_field_tracking", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                application.getSystemService(NotificationManager.class).getNotificationChannel("cylaza_field_tracking").getImportance());

        // Two of these four fixes should be kept: the first one and the one 250 m north. The third
        // is only 0.00003 degrees (about 3.3 m) further on, so it is too close. The fourth is 750
        // m beyond the second but reports 500 m accuracy, so it is too inaccurate.
        deliver(fix(LATITUDE, 10f));
        Location moved = fix(LATITUDE + NORTH_250_M, 8f);
        moved.setSpeed(1.5f);
        moved.setBearing(90f);
        deliver(moved);
        deliver(fix(LATITUDE + NORTH_250_M + 0.00003, 8f));
        deliver(fix(LATITUDE + 4 * NORTH_250_M, 500f));

        JSONArray points = queued();
        assertEquals(2, points.length());
        JSONObject first = points.getJSONObject(0);
        assertEquals(SESSION, first.getString("sessionUuid"));
        assertFalse(first.getString("clientPointId").isBlank());
        assertEquals("2025-12-06T05:46:40.000Z", first.getString("capturedAt"));
        assertEquals(LATITUDE, first.getDouble("latitude"), 1e-9);
        assertEquals(LONGITUDE, first.getDouble("longitude"), 1e-9);
        assertEquals(10.0, first.getDouble("accuracyMeters"), 1e-6);
        // The first fix set no speed or bearing, so both fields are null. The second set 1.5 m/s
        // and 90 degrees.
        assertTrue(first.isNull("speedMps"));
        assertTrue(first.isNull("headingDegrees"));
        JSONObject second = points.getJSONObject(1);
        assertEquals(LATITUDE + NORTH_250_M, second.getDouble("latitude"), 1e-9);
        assertEquals(1.5, second.getDouble("speedMps"), 1e-6);
        assertEquals(90.0, second.getDouble("headingDegrees"), 1e-6);
    }

    @Test
    public void recordsOnceTheUserTurnsLocationOnAfterTheStart() throws Exception {
        FieldTrackingServerStub stopped = new FieldTrackingServerStub();
        stopped.close();
        startTracking(stopped.url(), false);

        // Location was off during startTracking, and turning GPS on afterwards must still lead to
        // a recorded point.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix(LATITUDE, 10f));
        // The main looper is idled so that work the simulated fix posted there runs before the
        // sync is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        awaitSyncIdle();

        assertEquals(1, queued().length());
    }

    @Test
    public void uploadsQueuedPointsWithTheWebViewCookieAndKeepsThemWhenTheServerIsDown() throws Exception {
        FieldTrackingServerStub server = new FieldTrackingServerStub();
        try {
            startTracking(server.url(), true);
            // The cookie is set in WebView's CookieManager after start, and the upload is expected
            // to send it with the request.
            CookieManager.getInstance().setCookie(server.url(), "session=abc");

            deliver(fix(LATITUDE, 10f));

            assertEquals(1, server.uploads(SESSION).size());
            FieldTrackingServerStub.Upload upload = server.uploads(SESSION).get(0);
            assertTrue(upload.cookie, upload.cookie.contains("session=abc"));
            assertEquals(1, upload.points.length());
            // Uploaded points leave out sessionUuid, and the successful upload empties the queue.
            assertFalse(upload.points.getJSONObject(0).has("sessionUuid"));
            assertEquals(LATITUDE, upload.points.getJSONObject(0).getDouble("latitude"), 1e-9);
            assertEquals(0, queued().length());
        } finally {
            // Closing the stub in finally stops it even when an assertion fails. After that, a fix
            // 250 m north passes the distance rule but cannot be uploaded, so it stays queued.
            server.close();
        }

        deliver(fix(LATITUDE + NORTH_250_M, 10f));

        assertEquals(1, queued().length());
    }
}
