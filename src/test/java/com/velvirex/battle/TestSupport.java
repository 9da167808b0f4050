package com.velvirex.battle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import in.dortarix.godel.analytics.GodelTracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubServer;

/** Waits for the real threads of the program (Volley, OkHttp, AsyncTask, the stub server). */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until condition holds, for at most timeoutMillis; its clock moves 100 ms
     * a round, so tasks posted with a delay come due too.
     */
    public static void waitUntil(long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        // Counted in sleeps: Robolectric's clock stands still unless a test moves it.
        for (long waited = 0; !condition.getAsBoolean(); waited += 25) {
            if (waited > timeoutMillis) {
                fail("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /**
     * Flushes the tracker with exitTracking, waits until the stub's logs server got expected for its
     * session, and returns the records it got.
     */
    public static List<JSONObject> sentRecords(GodelTracker tracker, String expected) throws Exception {
        tracker.exitTracking();
        waitUntil(10_000, () -> recordsOf(tracker.getSessionId()).contains(expected));
        List<JSONObject> records = new ArrayList<>();
        for (String post : StubServer.logPosts) {
            JSONArray data = new JSONObject(post).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (tracker.getSessionId().equals(data.getJSONObject(i).optString("session_id"))) {
                    records.add(data.getJSONObject(i));
                }
            }
        }
        return records;
    }

    /** How many of records have all the given key / value pairs. */
    public static long count(List<JSONObject> records, String... keyValues) {
        return records.stream().filter(record -> {
            for (int i = 0; i < keyValues.length; i += 2) {
                if (!keyValues[i + 1].equals(record.optString(keyValues[i], null))) {
                    return false;
                }
            }
            return true;
        }).count();
    }

    public static String recordsOf(String sessionId) {
        StringBuilder records = new StringBuilder();
        for (String post : StubServer.logPosts) {
            if (post.contains(sessionId)) {
                records.append(post);
            }
        }
        return records.toString();
    }
}
