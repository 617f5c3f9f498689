/*
 * Keeps the tracking state in private shared preferences and the point queue in a JSON-lines file
 * in app-private storage, one point object per line in arrival order. The service appends points,
 * and both the plugin and the service read, count and acknowledge them. The file methods and the
 * preference setters are synchronized on the class, while the three getters read preferences
 * without that lock. Acknowledgement copies the unmatched lines to a temporary file and then swaps
 * that file in for the queue.
 */
package com.selnorex.fieldtracking;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable JSONL queue guarded by one process-wide lock. */
final class FieldTrackingStore {
    private static final String PREFS = "cylaza_field_tracking";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_SESSION = "session_uuid";
    private static final String KEY_SERVER_URL = "server_url";
    private static final String QUEUE_FILE = "cylaza_field_tracking_queue.jsonl";

    private FieldTrackingStore() {}

    /**
     * A null or blank id removes the stored session, which is how stop clears it; apply updates
     * memory at once and writes to disk later.
     */
    synchronized static void setSessionActive(Context context, boolean active, String sessionUuid) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ACTIVE, active);
        if (sessionUuid != null && !sessionUuid.isBlank()) editor.putString(KEY_SESSION, sessionUuid);
        else editor.remove(KEY_SESSION);
        editor.apply();
    }

    /**
     * A null or blank URL removes the key, so getServerUrl then returns null.
     */
    synchronized static void setServerUrl(Context context, String serverUrl) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (serverUrl != null && !serverUrl.isBlank()) editor.putString(KEY_SERVER_URL, serverUrl);
        else editor.remove(KEY_SERVER_URL);
        editor.apply();
    }

    static String getServerUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, null);
    }

    static boolean isActive(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACTIVE, false);
    }

    static String getSessionUuid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SESSION, null);
    }

    /**
     * Opens in append mode and creates the file if it is missing; each point becomes one line
     * ending in a newline, which read relies on.
     */
    synchronized static void append(Context context, JSONObject point) throws Exception {
        File file = new File(context.getFilesDir(), QUEUE_FILE);
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
            writer.write(point.toString());
            writer.newLine();
        }
    }

    /**
     * Returns points in file order, oldest first, up to limit. Lines from other sessions are
     * skipped without counting, so a limit of 100 may scan far more lines. A null or blank
     * sessionUuid returns every session, and one malformed line throws and fails the whole read.
     */
    synchronized static JSONArray read(Context context, int limit, String sessionUuid) throws Exception {
        JSONArray points = new JSONArray();
        File file = new File(context.getFilesDir(), QUEUE_FILE);
        if (!file.exists()) return points;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && points.length() < limit) {
                if (line.isBlank()) continue;
                JSONObject point = new JSONObject(line);
                if (sessionUuid != null && !sessionUuid.isBlank()
                        && !sessionUuid.equals(point.optString("sessionUuid", ""))) {
                    continue;
                }
                points.put(point);
            }
        }
        return points;
    }

    synchronized static int acknowledge(Context context, Set<String> clientPointIds) throws Exception {
        // An empty or null set returns 0 without rewriting the file.
        if (clientPointIds == null || clientPointIds.isEmpty()) return 0;

        File file = new File(context.getFilesDir(), QUEUE_FILE);
        if (!file.exists()) return 0;
        // Kept lines go to this sibling temp file, which is truncated first if an earlier run left
        // one behind.
        File temp = new File(context.getFilesDir(), QUEUE_FILE + ".tmp");
        int removed = 0;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                     new FileOutputStream(temp, false), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                JSONObject point = new JSONObject(line);
                String id = point.optString("clientPointId", "");
                // Every line whose id is in the set is dropped and counted, so each copy of a
                // duplicated id is removed and counted. A line with no id reads as an empty
                // string, which toStringSet and the service never add to the set.
                if (clientPointIds.contains(id)) {
                    removed += 1;
                    continue;
                }
                // Kept lines are copied exactly as read, not re-serialized.
                writer.write(line);
                writer.newLine();
            }
        }

        // Runs after both streams are closed, so the temp file is complete; a failed delete or
        // rename throws instead of returning a count.
        if (!file.delete()) throw new IllegalStateException("Unable to replace field tracking queue.");
        if (!temp.renameTo(file)) throw new IllegalStateException("Unable to finalize field tracking queue.");
        return removed;
    }

    /**
     * Counts every non-blank line when sessionUuid is null or blank, otherwise only that session's
     * lines. Any read or parse error yields 0 instead of throwing, so status replies do not fail
     * because of it.
     */
    synchronized static int count(Context context, String sessionUuid) {
        File file = new File(context.getFilesDir(), QUEUE_FILE);
        if (!file.exists()) return 0;
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                if (sessionUuid == null || sessionUuid.isBlank()) count += 1;
                else if (sessionUuid.equals(new JSONObject(line).optString("sessionUuid", ""))) count += 1;
            }
        } catch (Exception ignored) {
            return 0;
        }
        return count;
    }

    /**
     * Turns the web side's id array into a set: a null array gives an empty set, optString
     * converts non-string entries, blanks are dropped and duplicates collapse.
     */
    static Set<String> toStringSet(JSONArray array) {
        Set<String> values = new HashSet<>();
        if (array == null) return values;
        for (int index = 0; index < array.length(); index += 1) {
            String value = array.optString(index, "");
            if (!value.isBlank()) values.add(value);
        }
        return values;
    }
}
