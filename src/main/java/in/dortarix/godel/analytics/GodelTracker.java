/*
 * Collects analytics records (page views, screens, events, exceptions, payment and session
 * details) as string maps. Each record is stamped with time, session id, bank and a sequence
 * number, filtered by log level and the configured black and white lists, and queued in memory. A
 * repeating runnable on a main-thread Handler drains that queue in batches of up to 75 as {"data":
 * [...]} and posts them on an AsyncTask, removing sent entries only when the post call returns
 * normally. Batching waits while a post is in flight or tracking was marked active within the
 * timeout. The main-thread singleton owns the Handler; exitTracking flushes everything, and
 * resetSingleton clears the queues and drops the instance.
 */
package in.dortarix.godel.analytics;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import in.dortarix.godel.analytics.Event.Action;
import in.dortarix.godel.analytics.Event.Category;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.LoggingUtil;
import in.dortarix.godel.core.PaymentDetails;
import in.dortarix.godel.core.RestClient;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.GodelFragment;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.DortarixBrowserFragment.state;
import in.dortarix.godel.util.EncryptionHelper;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.SessionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GodelTracker {
    private static final String TAG = "in.dortarix.godel.analytics.GodelTracker";
    /**
     * Overridden by log_push_config's interval_start in loadLogPushConfig and reported in the
     * config event; delay before the first run scheduled by scheduleDataPosting.
     */
    private static long batchStartInterval = 3000;
    /**
     * Delay in milliseconds before every re-run of dataPostingRunnable after the first. It is
     * static, so a config override carries over to later instances.
     */
    private static long batchInterval = 5000;
    /**
     * Window after the last setTrackingActive call during which isTrackingActive may still return
     * true and hold back batching.
     */
    private static long sessionTimeoutMillis = 25000;
    public static String SUCCESS = "SUCCESS";
    public static String FAILURE = "FAILURE";
    public static String CANCELLED = "CANCELLED";
    /**
     * Set only by getInstance on the main thread, where a Handler is attached; resetSingleton sets
     * it back to null.
     */
    private static GodelTracker instance;
    /**
     * Built by getInstance off the main thread with no Handler, so posting is never scheduled for
     * it; each off-main call before a main-thread one builds a new one.
     */
    private static GodelTracker fallbackInstance;
    private String orderId = "";
    private String transactionId = "";
    private String merchantName;
    private String appName;
    /**
     * Records are appended at the tail and sent from the head. Copy-on-write lets the main-thread
     * for-each iterate a snapshot while the background post removes entries.
     */
    private List<Map<String, String>> dataList = new CopyOnWriteArrayList<>();
    private String invocationType;
    private Handler handler;
    /**
     * Label/value pairs kept by trackInfo when no main-thread instance exists; a repeated key
     * keeps only the latest value until flushPendingEvents replays them.
     */
    private Map<String, String> pendingEvents = new HashMap<>();
    /**
     * Incremented for every record passed to enqueueLog, including those later filtered out, and
     * by trackInitOrder, so all records share one numbering.
     */
    private int sequenceNumber = 0;
    private String sessionReference = "";
    /**
     * Two characters holding the outcome of the last two tracked pages: "1" when statusCode <= 0,
     * "0" otherwise.
     */
    private String pageSequence = "00";
    private String clientId;
    private String bank;
    private boolean sessionValid = false;
    /**
     * True from batch creation until the background post finishes, so a new batch is not built
     * while one is in flight.
     */
    private boolean posting = false;
    private boolean trackingActive = true;
    private long lastTrackingTime = 0;
    private boolean offline = false;
    private boolean disabled = false;
    /**
     * Runs on the Handler's thread. It either re-arms itself, or builds one batch and hands it to
     * a background task, which re-arms the runnable when it finishes.
     */
    private Runnable dataPostingRunnable = new Runnable() {
        public void run() {
            try {
                // While a post is in flight or tracking is active, only re-arm and try again after
                // batchInterval.
                if ((GodelTracker.this.posting || GodelTracker.this.isTrackingActive()) && GodelTracker.this.handler != null) {
                    GodelTracker.this.handler.postDelayed(GodelTracker.this.dataPostingRunnable, GodelTracker.batchInterval);
                } else {
                    DortarixLogger.log(GodelTracker.TAG, "mDataPostingRunnable run() called");
                    List<JSONObject> jsonList = new ArrayList<>();
                    DortarixLogger.log(GodelTracker.TAG, "Length of dataList :" + GodelTracker.this.dataList.size());
                    // With nothing to send, or analytics off, re-arm unless exiting; once exiting,
                    // the loop stops here.
                    if (GodelTracker.this.dataList == null || GodelTracker.this.dataList.size() <= 0 || GodelTracker.this.disabled || !DortarixBrowserFragment.isAnalyticsEnabled()) {
                        if (!GodelTracker.this.exiting && GodelTracker.this.handler != null) {
                            GodelTracker.this.handler.postDelayed(GodelTracker.this.dataPostingRunnable, GodelTracker.batchInterval);
                            return;
                        }
                        return;
                    }
                    GodelTracker.this.posting = true;
                    // At most 75 entries per batch unless tracking is exiting
                    int count = 0;
                    for (Map<String, String> dataMap : GodelTracker.this.dataList) {
                        // Caps a batch at 75 records unless exiting. Example: with 100 queued, 75
                        // go now and 25 on a run about 5 s later; after exitTracking, all 100 go
                        // in one batch.
                        if (count + 1 > 75 && !GodelTracker.this.exiting) {
                            break;
                        }
                        JSONObject jObj = new JSONObject(dataMap);
                        jsonList.add(jObj);
                        count++;
                    }
                    // Tells the background task how many head entries this batch covered.
                    GodelTracker.this.postedCount = count;
                    JSONArray jArray = new JSONArray(jsonList);
                    final JSONObject jPayload = new JSONObject();
                    jPayload.put("data", jArray);
                    final String postBody = jPayload.toString();
                    new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {
                            try {
                                // Entries are removed only after this call returns; if it throws,
                                // they stay queued and are resent by a later run.
                                RestClient.postZipEncrypted(DortarixBrowserFragment.getLogsUrl(), postBody, GodelTracker.this.version);
                                DortarixLogger.log(GodelTracker.TAG, "Posting: " + postBody.length());
                                // Removes exactly the sent head entries. Records appended during
                                // the post sit behind them and remain; the isEmpty check stops
                                // removal if resetSingleton cleared the list meanwhile.
                                for (int i = 0; i < GodelTracker.this.postedCount; i++) {
                                    if (!GodelTracker.this.dataList.isEmpty()) {
                                        GodelTracker.this.dataList.remove(0);
                                    }
                                }
                            } catch (Throwable e) {
                                DortarixLogger.log(GodelTracker.TAG, "Exception trying to post analytics data as JSON ", e);
                            }
                            GodelTracker.this.posting = false;
                            // postDelayed is called from the background thread, but the runnable
                            // still executes on the Handler's looper.
                            if (!GodelTracker.this.exiting && GodelTracker.this.handler != null) {
                                GodelTracker.this.handler.postDelayed(GodelTracker.this.dataPostingRunnable, GodelTracker.batchInterval);
                            }
                            return null;
                        }
                    }.execute();
                    // Counts the records handed to the background task; the post may still be
                    // running.
                    DortarixLogger.log(GodelTracker.TAG, "Post data: " + jsonList.size() + " entries");
                }
            } catch (JSONException e) {
                DortarixLogger.log(GodelTracker.TAG, e.getMessage(), e);
            }
        }
    };
    /**
     * Written by dataPostingRunnable before each batch and read by its background task.
     */
    private int postedCount;
    private Runnable exitRunnable = new Runnable() {
        public void run() {
            DortarixLogger.log(GodelTracker.TAG, "mExitRunnable run() called");
            // Takes effect only when DortarixBrowserFragment.trackerResetAllowed is true, as
            // resetSingleton decides.
            GodelTracker.resetSingleton(state.FINISHING);
        }
    };
    /**
     * Set by exitTracking and never cleared on this object; it lifts the 75 cap and stops the
     * runnable from re-arming.
     */
    private boolean exiting = false;
    private String sessionId;
    private Map<String, String> sessionData;
    /**
     * Sent with every post as the version argument of RestClient.postZipEncrypted.
     */
    private final String version = "v0";
    private long startTime = new Date().getTime();
    private String environment;

    private GodelTracker() {
        this.sessionId = UUID.randomUUID().toString();
        Log.d(TAG, "Godel Session Id - " + this.sessionId);
        // The disabled flag is set only here, so the logs URL is checked once per instance.
        this.disabled = DortarixBrowserFragment.getLogsUrl().equals("DISABLED");
    }

    /**
     * A link_session event records the old and new ids. It is queued after the reassignment, so it
     * carries the new session_id.
     */
    public void resetSessionId() {
        try {
            String previousSessionId = this.sessionId;
            this.sessionId = UUID.randomUUID().toString();
            Log.d("IntegrationInfo", "Godel Session Id reset to - " + this.sessionId);
            JSONObject sessionIdReset = new JSONObject();
            sessionIdReset.put("oldSessionId", previousSessionId);
            sessionIdReset.put("newSessionId", this.sessionId);
            trackEvent(new Event().setCategory(Category.GODEL).setLabel("link_session").setValue(sessionIdReset.toString()));
        } catch (JSONException e) {
            DortarixLogger.log(TAG, "Error while resetting session ID", e);
        }
    }

    public String getOrderId() {
        return this.orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setSessionReference(String sessionReference) {
        this.sessionReference = sessionReference;
    }

    public String getSessionReference() {
        return this.sessionReference;
    }

    public boolean isSessionStarted() {
        // True only when one of the last two tracked pages had statusCode <= 0; e.g. "00" → status
        // 0 page → "01" (started) → two 200 pages → "10" → "00" (not started).
        return !this.pageSequence.equals("00");
    }

    public void setSessionValid(boolean isValid) {
        this.sessionValid = isValid;
    }

    public boolean isSessionValid() {
        return this.sessionValid;
    }

    public void setOffline(boolean isOffline) {
        this.offline = isOffline;
    }

    public boolean isOffline() {
        return this.offline;
    }

    /**
     * Called only by loadLogPushConfig, so the posting loop starts only after that call.
     */
    private void scheduleDataPosting() {
        if (this.handler != null) {
            this.handler.postDelayed(this.dataPostingRunnable, batchStartInterval);
        }
    }

    /**
     * A Handler created here binds to the main looper, which is why only the main-thread instance
     * becomes the shared singleton and gets a posting loop.
     */
    public static GodelTracker getInstance() {
        if (instance != null) {
            return instance;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            instance = new GodelTracker();
            instance.handler = new Handler();
            if (fallbackInstance != null) {
                fallbackInstance.flushPendingEvents();
            }
            return instance;
        }
        Log.d(TAG, "getInstance:  EMPTY INSTANCE");
        fallbackInstance = new GodelTracker();
        return fallbackInstance;
    }

    /**
     * A missing key, JSON error or null config yields 0, which exitTrackingWithDelay treats as
     * "use 60000 ms".
     */
    private long getExitDelayMillis() {
        try {
            return WebLabService.getInstance().getWebLabRules(ConfigService.getInstance()).getLong("godelTrackerExitDelayMills");
        } catch (JSONException e) {
            DortarixLogger.log(TAG, "Error reading godelTrackerExitDelayMills value from config", e);
            return 0;
        } catch (NullPointerException e2) {
            DortarixLogger.log(TAG, "Error reading godelTrackerExitDelayMills value from config", e2);
            return 0;
        }
    }

    public static void resetSingleton(state nextState) {
        // STARTING always resets; FINISHING resets only when trackerResetAllowed, otherwise
        // nothing changes.
        if (nextState == state.STARTING || (nextState == state.FINISHING && DortarixBrowserFragment.trackerResetAllowed)) {
            if (!(instance == null || instance.handler == null)) {
                // Removing both callbacks stops any pending batch or exit run before the Handler
                // is dropped.
                instance.handler.removeCallbacks(instance.dataPostingRunnable);
                instance.handler.removeCallbacks(instance.exitRunnable);
                instance.handler = null;
            }
            if (instance != null) {
                // Nulling the runnables makes exitTracking and exitTrackingWithDelay skip the
                // flush on any reference still held to this object.
                instance.dataPostingRunnable = null;
                instance.exitRunnable = null;
                instance.pendingEvents.clear();
                // Unsent records and pending events are discarded, not posted.
                instance.dataList.clear();
            }
            instance = null;
            // Payment details and encryption state are reset together with the tracker.
            PaymentDetails.CREATOR = null;
            EncryptionHelper.getInstance().reset();
            return;
        }
        DortarixLogger.log(TAG, "Stopping reset singleton of Godel Tracker");
    }

    public String getSessionId() {
        return this.sessionId;
    }

    /**
     * Example: setTrackingActive(true) at t=0 gives true at t=10 s. At t=26 s the timeout has
     * passed, so it stores false, restamps the time and returns false.
     */
    public boolean isTrackingActive() {
        if (this.lastTrackingTime + sessionTimeoutMillis > System.currentTimeMillis()) {
            return this.trackingActive;
        }
        setTrackingActive(false);
        return false;
    }

    public void setTrackingActive(boolean trackingActive) {
        // Every call restarts the timeout window, whether setting true or false.
        this.lastTrackingTime = System.currentTimeMillis();
        this.trackingActive = trackingActive;
    }

    /**
     * Replays this object's pending pairs as GODEL INFO events through the singleton, then empties
     * the map so they are not sent twice.
     */
    private void flushPendingEvents() {
        if (instance != null) {
            for (Entry<String, String> entry : this.pendingEvents.entrySet()) {
                Event event = new Event().setCategory(Category.GODEL).setAction(Action.INFO).setLabel(entry.getKey()).setValue(entry.getValue());
                getInstance().trackEvent(event);
            }
            this.pendingEvents.clear();
        }
    }

    /**
     * Bypasses the queue and the log filters: one payment_details record is posted at once, though
     * it still consumes a sequence number. Any failure, including null paymentDetails, is only
     * logged.
     */
    public void trackInitOrder(PaymentDetails paymentDetails) {
        try {
            JSONObject jsonRoot = new JSONObject();
            jsonRoot.put("at", String.valueOf(System.currentTimeMillis()));
            jsonRoot.put("type", "payment_details");
            jsonRoot.put("client_id", paymentDetails.getClientId());
            jsonRoot.put("order_id", paymentDetails.getOrderId());
            jsonRoot.put("transaction_id", paymentDetails.getTransactionId());
            jsonRoot.put("log_level", String.valueOf(2));
            jsonRoot.put("session_id", this.sessionId);
            jsonRoot.put("sn", String.valueOf(++this.sequenceNumber));
            JSONArray array = new JSONArray();
            array.put(jsonRoot);
            postDataBatch(array, this.version);
        } catch (Exception e) {
            DortarixLogger.log(TAG, "Happened while tracking the init order_id", e);
        }
    }

    /**
     * Queues the status record, marks the payment tracked, then calls exitTracking, so this record
     * and everything queued is flushed without the 75 cap.
     */
    public void trackPaymentStatus(String signature, String status) {
        Map<String, String> paymentMap = new HashMap<>();
        paymentMap.put("at", String.valueOf(System.currentTimeMillis()));
        paymentMap.put("client_id", this.clientId);
        paymentMap.put("app_name", getAppName());
        paymentMap.put("payment_id", signature);
        paymentMap.put("payment_status", status);
        paymentMap.put("log_level", String.valueOf(2));
        enqueueLog(paymentMap);
        SessionInfo.getInstance().setPaymentTracked(true);
        exitTracking();
    }

    public void trackPaymentDetails(PaymentDetails paymentDetails) {
        Map<String, String> paymentDetailsMap = new HashMap<>();
        paymentDetailsMap.put("at", String.valueOf(System.currentTimeMillis()));
        paymentDetailsMap.put("amount", String.valueOf(paymentDetails.getAmount()));
        paymentDetailsMap.put("bank", paymentDetails.getBank());
        paymentDetailsMap.put("card_token", paymentDetails.getCardToken());
        paymentDetailsMap.put("card_brand", paymentDetails.getCardBrand());
        paymentDetailsMap.put("card_last_four_digits", paymentDetails.getLastFourDigitsOfCard());
        paymentDetailsMap.put("customer_email", paymentDetails.getCustomerEmail());
        paymentDetailsMap.put("customer_phone_number", paymentDetails.getCustomerPhoneNumber());
        paymentDetailsMap.put("client_id", paymentDetails.getClientId());
        paymentDetailsMap.put("display_note", String.valueOf(paymentDetails.getDisplayNote()));
        paymentDetailsMap.put("merchant_id", paymentDetails.getMerchantId());
        paymentDetailsMap.put("order_id", paymentDetails.getOrderId());
        paymentDetailsMap.put("remarks", String.valueOf(paymentDetails.getRemarks()));
        paymentDetailsMap.put("status", paymentDetails.getStatus());
        paymentDetailsMap.put("transaction_id", String.valueOf(paymentDetails.getTransactionId()));
        paymentDetailsMap.put("type", "payment_details");
        // Extra params override same-named fields above. log_level is written after the merge, so
        // it is always 2, and enqueueLog replaces "at".
        paymentDetailsMap = mergeMaps(paymentDetailsMap, paymentDetails.getExtraParams());
        paymentDetailsMap.put("log_level", String.valueOf(2));
        enqueueLog(paymentDetailsMap);
    }

    /**
     * Mutates and returns map1, so no copy is made; on duplicate keys map2's value wins, and a
     * null map2 throws.
     */
    private Map<String, String> mergeMaps(Map<String, String> map1, Map<String, String> map2) {
        for (Entry<String, String> entry : map2.entrySet()) {
            map1.put(entry.getKey(), entry.getValue());
        }
        return map1;
    }

    /**
     * Writes into the stored sessionData map itself, so the stamps from enqueueLog also land in
     * that shared map. If buildSessionData has not run, the null map throws, and the exception is
     * only logged.
     */
    private void trackSession(String directoryName, String packageName) {
        try {
            Map<String, String> sessionMap = getSessionData();
            sessionMap.put("at", String.valueOf(System.currentTimeMillis()));
            sessionMap.put("dir_name", directoryName);
            sessionMap.put("package_name", packageName);
            enqueueLog(sessionMap);
        } catch (Throwable e) {
            DortarixLogger.log(TAG, "Exception while trying to trackSession", e);
        }
    }

    /**
     * Order matters: appName is set before buildSessionData reads getAppName, and the map must
     * exist before trackSession uses it.
     */
    public void trackSessionInit(String directoryName, String packageName, String appName, Map<String, String> sessionData) {
        setAppName(appName);
        buildSessionData(sessionData);
        trackSession(directoryName, packageName);
    }

    public void exitTrackingWithDelay() throws JSONException {
        if (this.dataPostingRunnable != null) {
            // Runs one batch attempt now without setting exiting, so the 75 cap still applies and
            // the loop keeps re-arming until exitRunnable resets the tracker.
            this.dataPostingRunnable.run();
        }
        if (this.handler != null) {
            long exitDelayMillis = 60000;
            // Example: a configured 5000 schedules the exit after 5 s; 0 or a missing value keeps
            // 60 s.
            if (getExitDelayMillis() > 0) {
                exitDelayMillis = getExitDelayMillis();
            }
            this.handler.postDelayed(this.exitRunnable, exitDelayMillis);
        }
    }

    public void exitTracking() {
        try {
            // Set before the run so this flush sends every queued record and does not re-arm. If a
            // post is in flight or tracking is active, the run re-arms once, and the next run
            // flushes.
            this.exiting = true;
            if (this.dataPostingRunnable != null) {
                this.dataPostingRunnable.run();
            }
        } catch (Throwable e) {
            DortarixLogger.log(TAG, "Exception during sendAndDestroy Analytics", e);
        }
    }

    /**
     * clientId and invocationType are read at call time, so setClientId must come first. Caller
     * entries are added last and override device fields with the same key.
     */
    private void buildSessionData(Map<String, String> sessionData) {
        this.sessionData = new HashMap<>();
        try {
            this.sessionData.put("at", String.valueOf(System.currentTimeMillis()));
            this.sessionData.put("brand", String.valueOf(Build.BRAND));
            this.sessionData.put("model", String.valueOf(Build.MODEL));
            this.sessionData.put("manufacturer", Build.MANUFACTURER);
            this.sessionData.put("os", "android");
            this.sessionData.put("os_version", String.valueOf(VERSION.RELEASE));
            this.sessionData.put("locale", Locale.getDefault().getDisplayLanguage());
            this.sessionData.put("app_name", getAppName());
            this.sessionData.put("client_id", this.clientId);
            this.sessionData.put("godel_version", SessionInfo.getInstance().getGodelVersion());
            this.sessionData.put("godel_build_version", SessionInfo.getInstance().getGodelBuildVersion());
            this.sessionData.put("godel_remotes_version", SessionInfo.getInstance().getGodelRemotesVersion());
            this.sessionData.put("invocation_type", this.invocationType);
            this.sessionData.put("ip_address", DortarixBrowserFragment.getIpAddress());
            this.sessionData.put("is_rooted", String.valueOf(SessionInfo.getInstance().isRooted()));
            this.sessionData.put("log_level", String.valueOf(2));
            // A null argument throws here; the exception is caught and the map keeps the device
            // fields already added.
            this.sessionData.putAll(sessionData);
        } catch (Throwable e) {
            DortarixLogger.log(TAG, "Exception while creatingSession Data Map", e);
        }
    }

    public Map<String, String> getSessionData() {
        return this.sessionData;
    }

    /**
     * Static intervals are overridden for this and later instances, and the values in use are
     * logged as a CONFIG event.
     */
    public void loadLogPushConfig() {
        try {
            JSONObject logPushConfig = ConfigService.getInstance().getJSONObject("log_push_config");
            if (logPushConfig != null) {
                batchStartInterval = logPushConfig.optLong("interval_start", batchStartInterval);
                batchInterval = logPushConfig.optLong("interval_batch", batchInterval);
            }
            Event event = new Event().setCategory(Category.CONFIG).setAction(Action.INFO).setLabel("log_push_config").setValue("START_INTERVAL = " + batchStartInterval + " BATCH_INTERVAL = " + batchInterval);
            getInstance().trackEvent(event);
        } catch (Exception e) {
            DortarixLogger.log(TAG, "Exception while setting dataTimer interval", e);
        } finally {
            // In finally, so the posting loop starts even if reading the config fails.
            scheduleDataPosting();
        }
    }

    public void trackPageView(PageView pageView) {
        // Shifts in the new page's outcome: "01" plus a page with statusCode 200 gives "10".
        this.pageSequence = this.pageSequence.charAt(1) + (pageView.statusCode <= 0 ? "1" : "0");
        Map<String, String> pageViewMap = new HashMap<>();
        pageViewMap.put("type", "page");
        pageViewMap.put("at", String.valueOf(pageView.date.getTime()));
        pageViewMap.put("url", pageView.url);
        pageViewMap.put("page_load_start", String.valueOf(pageView.pageLoadStart));
        pageViewMap.put("page_load_end", String.valueOf(pageView.pageLoadEnd));
        pageViewMap.put("latency", pageView.latency);
        pageViewMap.put("title", pageView.title);
        pageViewMap.put("status_code", String.valueOf(pageView.statusCode));
        // pageId is read from PageView's static state, so it refers to the page most recently
        // started.
        pageViewMap.put("pageId", String.valueOf(PageView.pageId));
        pageViewMap.put("log_level", String.valueOf(1));
        enqueueLog(pageViewMap);
    }

    public void trackScreen(Date date, String screenName, String activityName, String url) {
        Map<String, String> screenMap = new HashMap<>();
        screenMap.put("type", "screen");
        screenMap.put("at", String.valueOf(date.getTime()));
        screenMap.put("title", screenName);
        screenMap.put("uri", activityName);
        screenMap.put("url", url);
        screenMap.put("pageId", String.valueOf(PageView.pageId));
        screenMap.put("log_level", String.valueOf(1));
        enqueueLog(screenMap);
    }

    public void trackJsError(Date date, String stackTrace) {
        Map<String, String> errorMap = new HashMap<>();
        errorMap.put("type", "jsError");
        errorMap.put("at", String.valueOf(date.getTime()));
        errorMap.put("stackTrace", stackTrace);
        errorMap.put("pageId", String.valueOf(PageView.pageId));
        enqueueLog(errorMap);
    }

    public void trackEvent(Event event) {
        // LoggingUtil may replace the event or return null, which drops it.
        event = LoggingUtil.getInstance().getLogEvent(event);
        if (event != null) {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("type", "event");
            eventMap.put("at", String.valueOf(event.timestamp.getTime()));
            eventMap.put("category", event.category);
            eventMap.put("action", event.action);
            eventMap.put("label", event.label);
            eventMap.put("value", event.value);
            eventMap.put("pageId", String.valueOf(PageView.pageId));
            // enqueueLog overwrites "at", so the event's own timestamp is not what is sent.
            enqueueLog(eventMap);
        }
    }

    public void trackInfo(String key, String value) {
        // With no main-thread singleton, the pair is held in this object's pendingEvents instead
        // of becoming an event.
        if (instance == null) {
            this.pendingEvents.put(key, value);
            return;
        }
        Event event = new Event().setCategory(Category.GODEL).setAction(Action.INFO).setLabel(key).setValue(value);
        getInstance().trackEvent(event);
    }

    public void trackException(String exception, Date timeStamp, Throwable throwable) {
        Map<String, String> exceptionMap = new HashMap<>();
        exceptionMap.put("type", "Exception");
        exceptionMap.put("at", String.valueOf(timeStamp.getTime()));
        exceptionMap.put("message", throwable.getLocalizedMessage());
        exceptionMap.put("stackTrace", Log.getStackTraceString(throwable));
        exceptionMap.put("description", exception);
        exceptionMap.put("pageId", String.valueOf(PageView.pageId));
        exceptionMap.put("log_level", String.valueOf(2));
        enqueueLog(exceptionMap);
    }

    private void enqueueLog(Map<String, String> logMap) {
        // Every record's "at" is replaced with enqueue time, and the sequence number is taken
        // before filtering.
        logMap.put("at", String.valueOf(System.currentTimeMillis()));
        logMap.put("session_id", this.sessionId);
        logMap.put("bank", this.bank);
        logMap.put("sn", String.valueOf(++this.sequenceNumber));
        // Filtered-out records are dropped, not deferred, so later config changes do not bring
        // them back.
        if (shouldLog(logMap) && !this.disabled && DortarixBrowserFragment.isAnalyticsEnabled()) {
            this.dataList.add(logMap);
        }
    }

    public void trackFragment(String screenName, GodelFragment fragment) {
        trackScreen(new Date(), fragment.getClass().getSimpleName(), fragment.getClass().getCanonicalName(), screenName);
    }

    // Whitelisted logs always pass; otherwise blacklisted logs are dropped and the rest are filtered by log level
    private boolean shouldLog(Map<String, String> logMap) {
        // Records without log_level count as level 0; a non-numeric value throws
        // NumberFormatException to the caller.
        int logLevel = logMap.containsKey("log_level") ? Integer.parseInt(logMap.get("log_level")) : 0;
        boolean levelAllowed = logLevel >= ConfigService.getInstance().getCurrentLogLevel();
        // A blacklist match drops the record regardless of level; otherwise its level must reach
        // the configured level.
        boolean notBlackListed = !matchesLogList(logMap, ConfigService.getInstance().getBlackListedLogs()) && levelAllowed;
        // A whitelist match keeps the record regardless of blacklist or level. Example: a level-1
        // page record with current level 2 is kept only if whitelisted.
        return matchesLogList(logMap, ConfigService.getInstance().getWhiteListedLogs()) || notBlackListed;
    }

    /**
     * An entry matches if any one of its keys has an equal value in the record. So
     * {"type":"page","log_level":"1"} matches every page record and every level-1 record.
     */
    private boolean matchesLogList(Map<String, String> logMap, JSONArray logList) {
        for (int i = 0; i < logList.length(); i++) {
            try {
                JSONObject currentLog = logList.getJSONObject(i);
                Iterator<String> keys = currentLog.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values are compared with String.equals against the JSON value, so a
                    // non-string JSON value such as a number never matches.
                    if (logMap.containsKey(key) && logMap.get(key) != null && logMap.get(key).equals(currentLog.get(key))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // A list element that is not an object is logged and skipped.
                DortarixLogger.logException(TAG, e);
            }
        }
        return false;
    }

    public String getMerchantName() {
        return this.merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void trackPageVisit(String url, String title) {
        PageView pageView = new PageView();
        pageView.title = title;
        pageView.url = url;
        // Starting the new page first makes the record carry the new page's pageId.
        PageView.startNewPage();
        trackPageView(pageView);
    }

    public void trackPageLoadTime(String url, String title, long startTime, long endTime) {
        PageView pageView = new PageView();
        // Example: startTime 1000 and endTime 1450 give latency "450"; status 200 shifts "0" into
        // pageSequence.
        pageView.latency = String.valueOf(endTime - startTime);
        pageView.title = title;
        pageView.pageLoadStart = startTime;
        pageView.pageLoadEnd = endTime;
        pageView.url = url;
        pageView.statusCode = 200;
        PageView.startNewPage();
        trackPageView(pageView);
    }

    public void trackPageStatus(String url, long latency, int statusCode) {
        PageView pageView = new PageView();
        pageView.latency = String.valueOf(latency);
        pageView.title = "";
        pageView.url = url;
        // A statusCode of 0 or below shifts "1" into pageSequence and marks the session started.
        pageView.statusCode = statusCode;
        PageView.startNewPage();
        trackPageView(pageView);
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public void trackMessage(String message) {
        Event event = new Event().setCategory(Category.GODEL).setAction(Action.INFO).setLabel(message);
        getInstance().trackEvent(event);
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Falls back to clientId, which may also be null, and logs a warning.
     */
    public String getAppName() {
        if (this.appName != null) {
            return this.appName;
        }
        DortarixLogger.logWarning(TAG, "App name is null. Returning client Id");
        return this.clientId;
    }

    /**
     * Posts one batch directly, outside the queue. Nothing is sent when disabled or analytics is
     * off, and post failures are silently ignored, with no retry.
     */
    private void postDataBatch(JSONArray data, final String version) throws Exception {
        if (!this.disabled && DortarixBrowserFragment.isAnalyticsEnabled()) {
            JSONObject jPayload = new JSONObject();
            jPayload.put("data", data);
            final String postBody = jPayload.toString();
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    try {
                        RestClient.postZipEncrypted(DortarixBrowserFragment.getLogsUrl(), postBody, version);
                        DortarixLogger.log(GodelTracker.TAG, "Posting: " + postBody.length());
                    } catch (Exception e) {
                    }
                    return null;
                }
            }.execute();
        }
    }
}
