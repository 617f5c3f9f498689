/*
 * Runs as a foreground service that receives location fixes from the GPS and network providers,
 * keeps only some of them, appends each kept fix to the store's queue and uploads that queue to
 * the server in the background. onStartCommand continues only when the store holds an active
 * session, so the plugin's start must write that state first. Each fix passes an accuracy filter
 * and a distance-or-time throttle before it is written. Every stored point and every service start
 * asks for one background sync. The sync runs on a single worker thread, posts batches with the
 * WebView's cookies and removes a batch from the queue only after a 2xx reply.
 */
package com.selnorex.fieldtracking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lightweight, user-visible tracking service.
 *
 * A point is stored when the worker has moved enough or enough time has
 * elapsed since the last stored point.
 */
public class FieldTrackingService extends Service {
    static final String ACTION_START = "com.selnorex.fieldtracking.START";
    /**
     * Extra carrying the session id; when it is absent, as on a sticky restart with a null intent,
     * the stored session is used.
     */
    static final String EXTRA_SESSION_UUID = "session_uuid";

    private static final String CHANNEL_ID = "cylaza_field_tracking";
    private static final int NOTIFICATION_ID = 3417;
    /**
     * Minimum gap between stored points when the fix reports a speed of at least 0.5 m/s.
     */
    private static final long MOVING_INTERVAL_MS = 60_000L;
    /**
     * Minimum gap when speed is missing or below 0.5 m/s, unless the distance threshold is reached
     * first.
     */
    private static final long STATIONARY_INTERVAL_MS = 180_000L;
    /**
     * Any fix at least this far from the last stored point is kept at once, however little time
     * has passed.
     */
    private static final float DISTANCE_THRESHOLD_METERS = 100f;
    /**
     * Fixes reporting worse accuracy than this are dropped; fixes with no accuracy value are kept.
     */
    private static final float MAX_ACCURACY_METERS = 200f;

    private LocationManager locationManager;
    /**
     * A single thread, so uploads run one after another; syncScheduled keeps at most one task
     * queued or running.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean syncScheduled = new AtomicBoolean(false);
    /**
     * Last stored fix and its wall-clock time, held only in memory, so after the service is
     * recreated the first accepted fix is always stored.
     */
    private Location lastPersistedLocation;
    private long lastPersistedAtMs = 0;

    /**
     * Registered with the main looper, so handleLocation and its queue write run on the main
     * thread.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        ensureNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, so the session falls
        // back to the one in the store.
        String sessionUuid = intent != null ? intent.getStringExtra(EXTRA_SESSION_UUID) : null;
        if (sessionUuid == null || sessionUuid.isBlank()) {
            sessionUuid = FieldTrackingStore.getSessionUuid(this);
        }

        // A session cleared by stop, or no session at all, ends the service without asking for a
        // restart.
        if (sessionUuid == null || sessionUuid.isBlank() || !FieldTrackingStore.isActive(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Promotes the service to the foreground before anything else, as a service started with
        // startForegroundService must.
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        // Each start also flushes anything already queued, such as points left over from before a
        // restart.
        scheduleBackgroundSync();
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        // Without the fine location grant the service stops instead of running with no updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return;
        }

        try {
            // Both providers feed the same listener; shouldPersist throttles what is actually
            // stored, so these rates only bound how often fixes arrive. A provider that is switched
            // off is registered too, so fixes arrive once the user turns location on.
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // GPS fixes arrive at most every 30 s and at least 25 m apart.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        30_000L,
                        25f,
                        listener,
                        Looper.getMainLooper()
                );
            }
        } catch (Exception ignored) {}

        // Each provider has its own try block, so a failure registering one does not stop the
        // other from being registered.
        try {
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // Network fixes arrive at most every 60 s and at least 50 m apart, coarser than
                // GPS.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        60_000L,
                        50f,
                        listener,
                        Looper.getMainLooper()
                );
            }
        } catch (Exception ignored) {}
    }

    private void handleLocation(Location location) {
        if (location == null) return;
        // Example: a fix reporting 250 m accuracy is dropped, while one reporting 80 m goes on to
        // the throttle.
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_METERS) {
            return;
        }

        // Wall-clock time drives the throttle, while capturedAt below prefers the fix's own time.
        long now = System.currentTimeMillis();
        if (!shouldPersist(location, now)) return;

        JSONObject point = new JSONObject();
        try {
            String sessionUuid = FieldTrackingStore.getSessionUuid(this);
            // A fix that arrives after stop has cleared the session is discarded.
            if (sessionUuid == null || sessionUuid.isBlank()) return;

            point.put("sessionUuid", sessionUuid);
            // A random id per point is the key that acknowledge later uses to remove the point
            // from the queue.
            point.put("clientPointId", UUID.randomUUID().toString());
            // A non-positive fix time falls back to the current wall-clock time.
            long capturedAtMs = location.getTime() > 0 ? location.getTime() : now;
            point.put("capturedAt", formatUtcTimestamp(capturedAtMs));
            point.put("latitude", location.getLatitude());
            point.put("longitude", location.getLongitude());
            // Missing accuracy, speed or heading is stored as JSON null rather than left out, so
            // every point has the same keys.
            point.put("accuracyMeters", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            point.put("speedMps", location.hasSpeed() ? location.getSpeed() : JSONObject.NULL);
            point.put("headingDegrees", location.hasBearing() ? location.getBearing() : JSONObject.NULL);

            FieldTrackingStore.append(this, point);
            // The throttle state advances only after the append succeeds, so a failed write lets
            // the next fix try again.
            lastPersistedLocation = new Location(location);
            lastPersistedAtMs = now;
            // Each stored point asks for an upload; if one is already pending or running, the
            // request is dropped.
            scheduleBackgroundSync();
        } catch (Exception ignored) {}
    }

    private String formatUtcTimestamp(long epochMillis) {
        // A new formatter is built per call because SimpleDateFormat keeps mutable state; the
        // pattern gives UTC times with milliseconds and a trailing Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /**
     * Checks distance first, then time. Example: the last point is 40 m away and 70 s old. With a
     * speed of 1.2 m/s the 60 s gap applies and the fix is kept; with no speed the 180 s gap
     * applies and it is skipped. At 120 m the fix is kept regardless of time.
     */
    private boolean shouldPersist(Location incoming, long nowMs) {
        if (lastPersistedLocation == null) return true;

        // Clamped at 0, so a wall clock set backwards reads as no time elapsed instead of a
        // negative gap.
        long elapsed = Math.max(0, nowMs - lastPersistedAtMs);
        float distance = lastPersistedLocation.distanceTo(incoming);
        if (distance >= DISTANCE_THRESHOLD_METERS) return true;
        boolean moving = incoming.hasSpeed() && incoming.getSpeed() >= 0.5f;
        long minimumInterval = moving ? MOVING_INTERVAL_MS : STATIONARY_INTERVAL_MS;
        if (elapsed >= minimumInterval) return true;

        return false;
    }

    private void scheduleBackgroundSync() {
        // Only the caller that flips the flag from false to true submits a task; others return at
        // once until the finally block clears the flag.
        if (!syncScheduled.compareAndSet(false, true)) return;
        syncExecutor.execute(() -> {
            try {
                performBackgroundSync();
            } catch (Exception ignored) {
                // The next native location update or foreground WebView sync
                // will retry with the still-durable local JSONL queue.
            } finally {
                // Cleared in finally so that a thrown error does not leave later sync requests
                // blocked.
                syncScheduled.set(false);
            }
        });
    }

    private void performBackgroundSync() throws Exception {
        String serverUrl = FieldTrackingStore.getServerUrl(this);
        String sessionUuid = FieldTrackingStore.getSessionUuid(this);
        // Without a stored server and session there is nowhere to post, so the queue is left as it
        // is.
        if (serverUrl == null || serverUrl.isBlank() || sessionUuid == null || sessionUuid.isBlank()) {
            return;
        }

        // At most five batches of 100, so one run uploads up to 500 points; the rest wait for the
        // next trigger.
        for (int attempt = 0; attempt < 5; attempt += 1) {
            JSONArray points = FieldTrackingStore.read(this, 100, sessionUuid);
            if (points.length() == 0) return;
            // A failed upload ends the run with the batch still queued, so it is sent again on a
            // later sync.
            if (!uploadBatch(serverUrl, sessionUuid, points)) return;

            Set<String> acknowledged = new HashSet<>();
            for (int index = 0; index < points.length(); index += 1) {
                String id = points.getJSONObject(index).optString("clientPointId", "");
                // Points without an id cannot be matched by acknowledge and stay in the queue.
                if (!id.isBlank()) acknowledged.add(id);
            }
            FieldTrackingStore.acknowledge(this, acknowledged);
            // A short batch means nothing more was queued for this session when it was read.
            if (points.length() < 100) return;
        }
    }

    private boolean uploadBatch(String serverUrl, String sessionUuid, JSONArray points) {
        HttpURLConnection connection = null;
        try {
            // The session id goes into the path as given, after the server URL whose trailing
            // slashes the plugin already removed.
            URL url = new URL(serverUrl + "/api/field-tracking/" + sessionUuid + "/points");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // Reuses the cookies the WebView holds for the server URL, so the request carries the
            // same cookies as the web app.
            String cookie = CookieManager.getInstance().getCookie(serverUrl);
            if (cookie != null && !cookie.isBlank()) {
                connection.setRequestProperty("Cookie", cookie);
            }

            JSONArray uploadPoints = new JSONArray();
            for (int index = 0; index < points.length(); index += 1) {
                JSONObject stored = points.getJSONObject(index);
                // Each point is copied through its JSON text, so removing sessionUuid leaves the
                // caller's array unchanged.
                JSONObject uploaded = new JSONObject(stored.toString());
                uploaded.remove("sessionUuid");
                uploadPoints.put(uploaded);
            }

            JSONObject body = new JSONObject();
            body.put("points", uploadPoints);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count as Content-Length instead of buffering
            // or chunking the body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }

            int status = connection.getResponseCode();
            // Only a 2xx status counts as delivered; any other status or exception keeps the batch
            // queued.
            return status >= 200 && status < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            // Disconnect runs on every path, including failures.
            if (connection != null) connection.disconnect();
        }
    }

    private Notification buildNotification() {
        // Ongoing and low priority, so the notification stays visible without sound; only the
        // first post alerts.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("CylaZa · Field visit tracking active")
                .setContentText("Your work route is being recorded. Open CylaZa to end the visit.")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void ensureNotificationChannel() {
        // Channels exist only from Android 8.0; on older versions the builder's channel id is not
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Field visit tracking",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Shows when CylaZa is recording a field-worker route.");
        // This runs on every onCreate; creating a channel whose id already exists does not reset
        // its importance.
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            try {
                // One call removes both provider registrations, since both use this single
                // listener.
                locationManager.removeUpdates(listener);
            } catch (Exception ignored) {}
        }
        // Interrupts any upload in flight; its points stay queued because acknowledgement happens
        // only after a 2xx reply.
        syncExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
