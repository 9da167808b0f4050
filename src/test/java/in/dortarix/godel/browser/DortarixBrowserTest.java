/*
 * Robolectric tests of the payment browser inside PaymentWebViewActivity. setUp builds the
 * activity on a stub page and takes the fragment, its WebView and the two clients it installed.
 * The tests then call those clients directly, in the order a WebView would. They check the waiting
 * dialog, progress bar, page count and page records over a load, and the back-press chain from
 * waiting screen to GK to WebView history to finishing. They also check JavaScript dialogs with
 * their suppression rules and records, the progress bar's animation, and the app cache quota.
 * ConfigService settings changed by a test are put back afterwards.
 */
package in.dortarix.godel.browser;

import static com.velvirex.battle.TestSupport.count;
import static com.velvirex.battle.TestSupport.sentRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.velvirex.battle.ui.activities.PaymentWebViewActivity;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.WaitingFragment;
import in.dortarix.godel.util.SessionInfo;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The payment browser as PaymentWebViewActivity hosts it, its clients called as a WebView calls them. */
@RunWith(RobolectricTestRunner.class)
public class DortarixBrowserTest {

    private static final String PAGE = StubServer.BASE + "/pay/page";

    private PaymentWebViewActivity activity;
    private DortarixBrowserFragment browser;
    private WebView webView;
    private DortarixWebViewClient client;
    private DortarixWebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // pageLoading is static and outlives a test, so it is cleared before the activity starts
        // loading.
        DortarixWebViewClient.pageLoading = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebViewActivity.class)
                .putExtra("payment_url", PAGE)
                .putExtra("redirect_url", StubServer.BASE + "/payment-callback");
        activity = Robolectric.buildActivity(PaymentWebViewActivity.class, intent).setup().get();
        browser = (DortarixBrowserFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = browser.getWebView();
        // The casts fail unless the fragment installed its own clients on the WebView.
        client = (DortarixWebViewClient) shadowOf(webView).getWebViewClient();
        chrome = (DortarixWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    @After
    public void restoreSettings() throws Exception {
        ConfigService config = ConfigService.getInstance();
        config.getJSONObject("browser").put("godel_enabled", true).put("suppressed_js_alerts", new JSONArray());
        config.getJSONObject("weblab").put("progress_bar", true);
    }

    private void loadPage() {
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
    }

    private void showWaitingFragment() {
        // commitNow adds the fragment at once, so the check on the next line sees it.
        browser.getChildFragmentManager().beginTransaction().add(browser.getView().getId(), new WaitingFragment()).commitNow();
        assertTrue(browser.getVisibleFragment() instanceof WaitingFragment);
    }

    private static boolean waitingDialogShowing() {
        // Reads only the newest dialog, and gives false when none has been built.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void pageLoadCountsPagesShowsWaitingDialogAndRecordsPages() throws Exception {
        client.onPageStarted(webView, PAGE, null);
        assertTrue(DortarixWebViewClient.pageLoading);
        assertTrue(waitingDialogShowing());
        assertEquals(View.VISIBLE, browser.getProgressBar().getVisibility());

        client.onPageFinished(webView, PAGE);
        assertFalse(DortarixWebViewClient.pageLoading);
        assertFalse(waitingDialogShowing());
        // One started and finished load counts as one page.
        assertEquals(1, browser.getSessionData().getInt("num_pages"));

        client.injectOtp("123456");
        assertEquals("GK.injectOtpAndSubmit('123456');", shadowOf(webView).getLastEvaluatedJavascript());
        // Waits for the page record with status 200 to reach the server before counting it.
        List<JSONObject> records = sentRecords(GodelTracker.getInstance(), "\"status_code\":\"200\"");
        assertEquals(1, count(records, "type", "page", "url", PAGE, "status_code", "200"));
    }

    @Test
    public void backPressHidesWaitingScreenOrAsksGkOrGoesBack() throws Exception {
        loadPage();
        showWaitingFragment();
        // With a waiting screen up, the first press only removes it and runs no script.
        activity.onBackPressed();
        assertNull(browser.getVisibleFragment());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        activity.onBackPressed();
        // The next press asks GK in the page; if GK is absent, the catch writes "GK is not
        // defined" to the console.
        assertEquals("try { GK.backButtonPressed('true'); } catch(err) { console.error('GK is not defined'); }",
                shadowOf(webView).getLastEvaluatedJavascript());
        // The press was two seconds ago: too late for a missing GK to take it over.
        SessionInfo.getInstance().setLastBackPressTime(System.currentTimeMillis() - 2000);
        ConsoleMessage gkMissing = new ConsoleMessage("GK is not defined", PAGE, 1, ConsoleMessage.MessageLevel.ERROR);
        chrome.onConsoleMessage(gkMissing);
        assertFalse(activity.isFinishing());

        client.onPageStarted(webView, PAGE, null);
        // While a page is loading and history allows it, a press goes back in the WebView instead
        // of asking GK.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With godel_enabled off, a press after the load finishes also goes back in history.
        ConfigService.getInstance().getJSONObject("browser").put("godel_enabled", false);
        client.onPageFinished(webView, PAGE);
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        ConfigService.getInstance().getJSONObject("browser").put("godel_enabled", true);
        shadowOf(webView).setCanGoBack(false);
        // A fresh press with no history asks GK, and the GK-missing error that follows at once
        // finishes the activity.
        activity.onBackPressed();
        chrome.onConsoleMessage(gkMissing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsDialogsAreRecordedAndGiveWayToTheWebViewDialog() throws Exception {
        // Rule pairing a url entry with a message pattern; on this page "Session expired" matches
        // it and the other alerts do not.
        JSONObject suppressed = new JSONObject().put("url", "/pay/").put("message", "^Session");
        ConfigService.getInstance().getJSONObject("browser").getJSONArray("suppressed_js_alerts").put(suppressed);
        boolean[] confirmed = new boolean[1];
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());

        client.onPageStarted(webView, PAGE, null);
        showWaitingFragment();
        // An ordinary alert returns false so the WebView shows its own dialog, and the waiting
        // dialog and waiting screen are cleared first.
        assertFalse(chrome.onJsAlert(webView, PAGE, "OTP cannot be empty!", result));
        assertFalse(waitingDialogShowing());
        assertNull(browser.getVisibleFragment());
        assertFalse(chrome.onJsAlert(webView, PAGE, "Invalid PIN", result));
        // The suppressed alert is handled here and confirmed.
        assertTrue(chrome.onJsAlert(webView, PAGE, "Session expired", result));
        assertTrue(confirmed[0]);

        client.onPageStarted(webView, PAGE, null);
        assertFalse(chrome.onJsConfirm(webView, PAGE, "Leave?", result));
        assertFalse(waitingDialogShowing());
        // A confirm also turns on automatic window opening for page scripts.
        assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());

        client.onPageStarted(webView, PAGE, null);
        showWaitingFragment();
        // A prompt likewise clears the waiting dialog and waiting screen and falls through to the
        // WebView.
        assertFalse(chrome.onJsPrompt(webView, PAGE, "Name?", "", new JsPromptResult(r -> { })));
        assertFalse(waitingDialogShowing());
        assertNull(browser.getVisibleFragment());
        client.onPageFinished(webView, PAGE);

        // Waits for the suppression record, then checks that both shown alerts were kept as user
        // errors and Invalid PIN also as a js_alert.
        List<JSONObject> records = sentRecords(GodelTracker.getInstance(), "suppressing_dialog");
        assertEquals(1, count(records, "label", "user_errors", "value", "OTP cannot be empty!"));
        assertEquals(1, count(records, "label", "user_errors", "value", "Invalid PIN"));
        assertEquals(1, count(records, "label", "js_alert", "value", "Invalid PIN"));
    }

    @Test
    public void progressBarAnimatesBelowHundredAndHidesAtHundred() throws Exception {
        ProgressBar bar = browser.getProgressBar();
        chrome.onProgressChanged(webView, 60);
        // Below 100 the bar animates toward the new value, and a second of looper time lets it
        // settle at 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(60, bar.getProgress());
        chrome.onProgressChanged(webView, 20);
        // A drop restarts the bar from 0 before it animates up to 20.
        assertEquals(0, bar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(20, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        // At 100 the bar jumps to the value at once and hides.
        assertEquals(100, bar.getProgress());
        assertEquals(View.GONE, bar.getVisibility());

        bar.setVisibility(View.VISIBLE);
        ConfigService.getInstance().getJSONObject("weblab").put("progress_bar", false);
        // With progress_bar off, any progress update hides the bar.
        chrome.onProgressChanged(webView, 30);
        assertEquals(View.GONE, bar.getVisibility());

        long[] quota = new long[1];
        // For a 5,000,000 requirement over a 1,000,000 quota, the updater receives 10,000,000.
        chrome.onReachedMaxAppCacheSize(5_000_000, 1_000_000, newQuota -> quota[0] = newQuota);
        assertEquals(10_000_000, quota[0]);
    }
}
