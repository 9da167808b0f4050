/*
 * Robolectric tests of GodelTracker's logging against the stub's logs server. Each test resets the
 * singleton, takes the tracker and its session id, and changes the shared ConfigService settings
 * it needs. It then polls the posts the stub received for that session. The tests cover batch
 * sizes, retry after a failed post, level and list filtering, and replay of info tracked off the
 * main thread. They also cover when a finishing reset takes effect, immediate posts, and when a
 * session counts as started.
 */
package in.dortarix.godel.analytics;

import static com.velvirex.battle.TestSupport.count;
import static com.velvirex.battle.TestSupport.recordsOf;
import static com.velvirex.battle.TestSupport.sentRecords;
import static com.velvirex.battle.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.PaymentDetails;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixBrowserFragment.state;
import in.dortarix.godel.util.EncryptionHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GodelTrackerTest {

    private static final String LOGS_URL = StubServer.BASE + "/logs";
    private GodelTracker tracker;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Kept off so a FINISHING reset leaves the instance alone; only the finishing test turns
        // it on.
        DortarixBrowserFragment.trackerResetAllowed = false;
        GodelTracker.resetSingleton(state.STARTING);
        tracker = GodelTracker.getInstance();
    }

    @After
    public void restoreSettings() throws Exception {
        // ConfigService is a singleton that outlives each test, so the settings the tests change
        // are set back to these values.
        ConfigService.getInstance().getJSONObject("logging").put("log_level", 0)
                .put("blacklisted_logs", new JSONArray()).put("whitelisted_logs", new JSONArray());
        ConfigService.getInstance().getJSONObject("logs_server").put("url", LOGS_URL);
    }

    /** How many records each post that the logs server got for this tracker's session held, in order. */
    private int[] postSizes() throws Exception {
        // Counts each post's records by its "session_id" keys: splitting on the key gives one more
        // piece than there are keys, so 75 records give 76 pieces.
        return StubServer.logPosts.stream().filter(post -> post.contains(tracker.getSessionId()))
                .mapToInt(post -> post.split("\"session_id\"").length - 1).toArray();
    }

    @Test
    public void recordsArePostedEncryptedInBatchesOf75AndAllOnExit() throws Exception {
        tracker.loadLogPushConfig();
        for (int i = 1; i < 160; i++) {
            tracker.trackMessage("event " + i);
        }
        waitUntil(10_000, () -> !recordsOf(tracker.getSessionId()).isEmpty());
        // Exit sends whatever is left in one post, however large: 159 messages give posts of 75
        // and 85, one record more in all than the messages tracked.
        tracker.exitTracking();
        waitUntil(10_000, () -> recordsOf(tracker.getSessionId()).contains("event 159"));
        assertEquals("[75, 85]", Arrays.toString(postSizes()));
    }

    @Test
    public void failedPostKeepsRecordsForTheNextRun() throws Exception {
        ConfigService.getInstance().getJSONObject("logs_server").put("url", StubServer.BASE + "/no-logs-here");
        tracker.trackMessage("kept through a failure");
        tracker.loadLogPushConfig();
        // Waits for the failed request itself before restoring the URL, so the records were really
        // tried once and kept.
        waitUntil(10_000, () -> StubServer.requests.contains("POST /no-logs-here"));
        ConfigService.getInstance().getJSONObject("logs_server").put("url", LOGS_URL);
        waitUntil(10_000, () -> recordsOf(tracker.getSessionId()).contains("kept through a failure"));
    }

    @Test
    public void recordsAreFilteredByLevelThenBlackAndWhiteLists() throws Exception {
        // Level 1 drops the plain message, the url blacklist drops the B page, and the label
        // whitelist keeps vip even though it is tracked as a plain message too.
        ConfigService.getInstance().getJSONObject("logging").put("log_level", 1)
                .put("blacklisted_logs", new JSONArray().put(new JSONObject().put("url", "http://b.example/")))
                .put("whitelisted_logs", new JSONArray().put(new JSONObject().put("label", "vip")));
        tracker.trackMessage("plain");
        tracker.trackMessage("vip");
        tracker.trackPageVisit("http://a.example/", "A");
        tracker.trackPageVisit("http://b.example/", "B");
        tracker.trackException("boom", new Date(), new IllegalStateException("broken"));

        List<JSONObject> records = sentRecords(tracker, "boom");
        assertEquals(0, count(records, "label", "plain"));
        assertEquals(1, count(records, "label", "vip"));
        assertEquals(1, count(records, "url", "http://a.example/"));
        assertEquals(0, count(records, "url", "http://b.example/"));
        assertEquals(1, count(records, "type", "Exception", "description", "boom"));
    }

    @Test
    public void trackInfoHeldBeforeTheMainInstanceIsReplayed() throws Exception {
        GodelTracker.resetSingleton(state.STARTING);
        // trackInfo runs on a thread other than the test thread right after the reset; its record
        // must arrive exactly once after the test thread takes the instance.
        Thread worker = new Thread(() -> GodelTracker.getInstance().trackInfo("held_key", "held value"));
        worker.start();
        worker.join();
        tracker = GodelTracker.getInstance();
        assertEquals(1, count(sentRecords(tracker, "held value"), "label", "held_key", "value", "held value"));
    }

    @Test
    public void finishingResetsOnlyWhenAllowedAndRenewsTheSessionKey() throws Exception {
        String sessionKey = EncryptionHelper.getInstance().getWrappedKey();
        // With resets not allowed, the finishing reset keeps the same instance.
        GodelTracker.resetSingleton(state.FINISHING);
        assertSame(tracker, GodelTracker.getInstance());

        DortarixBrowserFragment.trackerResetAllowed = true;
        tracker.exitTrackingWithDelay();
        // After 59 seconds the delayed exit has not yet replaced the tracker, and two seconds
        // later it has, so the delay falls between 59 and 61 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertSame(tracker, GodelTracker.getInstance());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(tracker, GodelTracker.getInstance());
        // A new wrapped key shows the session AES key was dropped and made afresh.
        assertNotEquals(sessionKey, EncryptionHelper.getInstance().getWrappedKey());
    }

    @Test
    public void trackInitOrderPostsAtOnce() throws Exception {
        PaymentDetails details = new PaymentDetails();
        details.setOrderId("init-order-1");
        // There is no loadLogPushConfig or exit call here: the init order record must reach the
        // server by itself.
        tracker.trackInitOrder(details);
        waitUntil(10_000, () -> recordsOf(tracker.getSessionId()).contains("init-order-1"));
    }

    @Test
    public void sessionStartsWithAFailedPageAmongTheLastTwo() {
        assertFalse(tracker.isSessionStarted());
        // Status -2 marks a failed page, which starts the session; one more page keeps it among
        // the last two, and a second pushes it out.
        tracker.trackPageStatus("http://a.example/", 10, -2);
        assertTrue(tracker.isSessionStarted());
        tracker.trackPageLoadTime("http://a.example/", "A", 0, 5);
        assertTrue(tracker.isSessionStarted());
        tracker.trackPageLoadTime("http://a.example/", "A", 5, 9);
        assertFalse(tracker.isSessionStarted());
    }
}
