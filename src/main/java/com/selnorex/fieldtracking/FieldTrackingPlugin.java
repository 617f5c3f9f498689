/*
 * Exposes field tracking to the web layer as Capacitor calls that start and stop a foreground
 * location service and drain the points it queues. start checks its inputs and the fine location
 * permission. It then writes the server URL and the active session to the store before launching
 * the service, which reads them back on each start. The web side can pull queued points with
 * readQueuedPoints and, after sending them itself, remove them through acknowledgePoints using
 * their client point ids. The start, stop and getStatus calls reply with the active flag, session
 * and queued count read back from the store.
 */
package com.selnorex.fieldtracking;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "FieldTracking")
public class FieldTrackingPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        String sessionUuid = call.getString("sessionUuid");
        String serverUrl = call.getString("serverUrl");

        // A missing or blank session id is rejected before any state changes, so a failed start
        // leaves an earlier session untouched.
        if (sessionUuid == null || sessionUuid.isBlank()) {
            call.reject("Field tracking session UUID is required.");
            return;
        }
        // Only the http or https prefix is checked here; the rest of the URL is not parsed.
        if (serverUrl == null || serverUrl.isBlank()
                || (!serverUrl.startsWith("https://") && !serverUrl.startsWith("http://"))) {
            call.reject("A valid CylaZa server URL is required.");
            return;
        }

        // Only the precise location grant is checked; the service repeats the same check and stops
        // itself if the grant is missing.
        boolean hasFineLocation = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        if (!hasFineLocation) {
            call.reject("Precise location permission is required before field tracking can start.");
            return;
        }

        // Trailing slashes are stripped so the service can append its API path directly; a URL
        // ending in two slashes loses both. URL and session are written first so both are in place
        // when the service starts.
        FieldTrackingStore.setServerUrl(getContext(), serverUrl.replaceAll("/+$", ""));
        FieldTrackingStore.setSessionActive(getContext(), true, sessionUuid);

        Intent intent = new Intent(getContext(), FieldTrackingService.class);
        intent.setAction(FieldTrackingService.ACTION_START);
        intent.putExtra(FieldTrackingService.EXTRA_SESSION_UUID, sessionUuid);
        // A service started this way must promote itself to the foreground soon after;
        // onStartCommand does that once it confirms the session is active.
        ContextCompat.startForegroundService(getContext(), intent);

        call.resolve(status());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stopping also drops the stored session id, so the status returned next counts queued
        // points from every session; the queue file itself is left in place.
        FieldTrackingStore.setSessionActive(getContext(), false, null);
        getContext().stopService(new Intent(getContext(), FieldTrackingService.class));
        call.resolve(status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    @PluginMethod
    public void readQueuedPoints(PluginCall call) {
        int limit = call.getInt("limit", 500);
        // A missing or blank session id reads points from every session.
        String sessionUuid = call.getString("sessionUuid");

        // Clamps the page size to 1..500, so 0 becomes 1 and 900 becomes 500.
        limit = Math.max(1, Math.min(500, limit));
        try {
            JSONArray points = FieldTrackingStore.read(getContext(), limit, sessionUuid);
            JSArray result = new JSArray();
            for (int i = 0; i < points.length(); i++) {
                JSONObject item = points.getJSONObject(i);
                JSObject point = new JSObject();
                Iterator<String> keys = item.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The session id is stripped from each returned point, matching the upload
                    // body the service builds.
                    if ("sessionUuid".equals(key)) continue;
                    Object value = item.opt(key);
                    // JSONObject.NULL is kept as it is (a plain null would remove the key), so the
                    // web side sees null for missing accuracy, speed or heading.
                    point.put(key, value);
                }
                result.put(point);
            }

            JSObject response = new JSObject();
            response.put("points", result);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Unable to read queued field tracking points.", error);
        }
    }

    @PluginMethod
    public void acknowledgePoints(PluginCall call) {
        JSArray clientPointIds = call.getArray("clientPointIds");
        try {
            Set<String> values = FieldTrackingStore.toStringSet(clientPointIds);
            int removed = FieldTrackingStore.acknowledge(getContext(), values);
            JSObject response = new JSObject();
            response.put("removed", removed);
            // The remaining count covers the stored session only, or every queued point when no
            // session is stored.
            response.put("queuedCount", FieldTrackingStore.count(getContext(), FieldTrackingStore.getSessionUuid(getContext())));
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Unable to acknowledge synchronized field tracking points.", error);
        }
    }

    /**
     * Reads the active flag, session and count with separate store calls, so each reflects the
     * store at the moment it was read.
     */
    private JSObject status() {
        JSObject response = new JSObject();
        response.put("active", FieldTrackingStore.isActive(getContext()));
        response.put("sessionUuid", FieldTrackingStore.getSessionUuid(getContext()));
        response.put("queuedCount", FieldTrackingStore.count(getContext(), FieldTrackingStore.getSessionUuid(getContext())));
        return response;
    }
}
