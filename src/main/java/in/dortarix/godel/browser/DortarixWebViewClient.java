/*
 * Handles a WebView's load callbacks for the browser fragment, keeping page-loading state in a
 * static flag and the tracker, counting finished pages in session data, and forwarding every
 * callback to a replaceable delegate that defaults to DummyWebviewClient. It also injects GK.*
 * JavaScript calls on request, decides what a back press does from loading state and the visible
 * fragment, and tests URLs against DortarixSafeBrowser's end-URL regexes. On an end-URL match it
 * notifies the callback and starts DortarixDropoutAnalyser, whose result comes back through
 * dropResult to report session data and close the browser.
 */
package in.dortarix.godel.browser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.core.DortarixDropoutAnalyser;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.WaitingFragment;
import in.dortarix.godel.util.DropoutInterface;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.SessionInfo;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DortarixWebViewClient extends WebViewClient implements WebviewClientInterface, DropoutInterface {

    private static final String className = "in.dortarix.godel.browser.DortarixWebViewClient";
    private DortarixBrowserFragment browserFragment;
    private final WebView webView;
    /**
     * Static; the empty string means no pending action, and handleBackPress injects the GK
     * back-press script only in that state.
     */
    public static String pendingAction = "";
    public static int exitCount = 0;
    /**
     * Static and shared: true from onPageStarted until onPageFinished, onReceivedError or
     * onReceivedSslError.
     */
    public static boolean pageLoading = false;
    /**
     * Reported once as a "urls_excluded" event when an end URL is reached; null or empty means
     * nothing is sent.
     */
    public static List<String> excludedUrls = new ArrayList<String>();
    /**
     * setDelegate(null) is allowed: getDelegate then builds a fresh DummyWebviewClient on the next
     * callback.
     */
    private WebviewClientInterface delegate = null;


    private WebviewClientInterface getDelegate() {
        if (delegate == null) {
            delegate = new DummyWebviewClient(webView, browserFragment, this);
        }
        return delegate;
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Loading flags are cleared before delegating so a back press after an SSL failure is not
        // treated as mid-load.
        pageLoading = false;
        GodelTracker.getInstance().setTrackingActive(false);
        getDelegate().onReceivedSslError(view, handler, error);
    }

    public void setDelegate(WebviewClientInterface delegate) {
        this.delegate = delegate;
    }

    /**
     * Per instance; the incremented value is stored, so the first finished page records num_pages
     * as 1.
     */
    private int pageCount = 0;

    public DortarixWebViewClient(WebView webView, DortarixBrowserFragment browserFragment) {
        super();
        this.browserFragment = browserFragment;
        this.webView = webView;

        // Registers with the fragment before the delegate exists, so the fragment can hold this
        // client during construction.
        this.browserFragment.setWebViewClient(this);
        if (delegate == null) {
            this.delegate = new DummyWebviewClient(webView, browserFragment, this);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageLoading = false;
        GodelTracker.getInstance().setTrackingActive(false);
        browserFragment.putSessionData("num_pages", ++pageCount);
        getDelegate().onPageFinished(view, url);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        getDelegate().onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageLoading = true;
        // Unlike DortarixWebChromeClient, the bar is shown only when a WebLab instance exists and
        // enables "progress_bar".
        if (WebLabService.getInstance() != null && WebLabService.getInstance().isEnabled("progress_bar")) {
            browserFragment.getProgressBar().setVisibility(View.VISIBLE);
            browserFragment.getProgressBar().bringToFront();
        }
        GodelTracker.getInstance().setTrackingActive(true);
        // The external callback hears of the page start before the delegate does.
        if (DortarixSafeBrowser.callBack != null) {
            DortarixSafeBrowser.callBack.onPageStarted(view, url);
        }
        getDelegate().onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return getDelegate().shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        pageLoading = false;
        GodelTracker.getInstance().setTrackingActive(false);
        getDelegate().onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return getDelegate().shouldInterceptRequest(view, url);
    }

    /**
     * Each of these helpers wraps one GK function in a script and hands it to the fragment for
     * injection, so they only work once the page defines GK.
     */
    public void reachOtpStage() {
        String script = "GK.reachOtpStage();";
        browserFragment.injectJavascript(script, webView);
    }

    public void injectOtp(String otp) {
        DortarixLogger.debug(className, "Injecting OTP into the page: " + otp);
        // The OTP is placed between single quotes as given, without escaping.
        String script = String.format("GK.injectOtpAndSubmit('%s');", otp);
        browserFragment.injectJavascript(script,webView);
    }

    public void regenerateOtp() {
        DortarixLogger.debug(className, "regenerating OTP");
        String script = "GK.regenerateOTP()";
        browserFragment.injectJavascript(script,webView);
    }

    public void reachPasswordStage() {
        String script = "GK.reachPasswordStage();";
        browserFragment.injectJavascript(script, webView);
    }

    public void showPassword() {
        String script = "GK.showPassword();";
        browserFragment.injectJavascript(script, webView);
    }

    public void clickSubmitButton() {
        String script = "GK.clickSubmitButton();";
        browserFragment.injectJavascript(script, webView);
    }

    public void nextAction() {
        String script = "GK.nextAction();";
        browserFragment.injectJavascript(script,webView);
    }

    /**
     * Acts only while a WaitingFragment is visible: it logs, tracks a CLICK event labelled
     * eventName and asks the fragment to hide it.
     */
    public void removeWaitingFragment(String eventName, String eventVal, String logDebugMsg) {
        if(browserFragment.getVisibleFragment() != null &&  browserFragment.getVisibleFragment() instanceof WaitingFragment) {
            DortarixLogger.debug(className, logDebugMsg);
            Event event = new Event()
                    .setCategory(Event.Category.GODEL)
                    .setAction(Event.Action.CLICK)
                    .setLabel(eventName)
                    .setValue(eventVal);
            GodelTracker.getInstance().trackEvent(event);
            browserFragment.hideWaitingFragment(logDebugMsg);
        }
    }

    /**
     * Order matters: a visible WaitingFragment on a loaded page is dismissed first; otherwise the
     * JS path is taken when the page is loaded with back press enabled, or when goBack is not
     * "true" (Boolean.valueOf is case-insensitive and treats null or any other text as false); all
     * remaining cases use the fragment's default back press.
     */
    public void handleBackPress(String goBack) {
        if(!pageLoading && browserFragment.getVisibleFragment() != null && browserFragment.getVisibleFragment() instanceof WaitingFragment) {
            removeWaitingFragment("fragment_hidden", "waitingFragment hidden on backpress", "Removing Waiting Fragment on Backpress");
        } else if ((!pageLoading && browserFragment.backPressEnabled) || !Boolean.valueOf(goBack)){
            if (browserFragment.isGodelEnabled())  {
                if(pendingAction.equals(""))
                {
                    // The catch logs exactly "GK is not defined" as a console error, which
                    // DortarixWebChromeClient.onConsoleMessage matches against the timestamp
                    // recorded below.
                    String format = "try { GK.backButtonPressed('%s'); } catch(err) { console.error('GK is not defined'); }";
                    String script = String.format(format, goBack);
                    // Recorded before injection so any console error from this script arrives
                    // after the timestamp.
                    SessionInfo.getInstance().setLastBackPressTime(System.currentTimeMillis());
                    browserFragment.injectJavascript(script,webView);
                }
                else
                    browserFragment.onDefaultBackPress();
            }

            else
                browserFragment.onDefaultBackPress();
        } else {
            browserFragment.onDefaultBackPress();
        }
    }

    public void fragmentInitialized(String orderId) {
        String format = "GK.fragmentInitialized('%s');";
        String script = String.format(format, orderId);
        browserFragment.injectJavascript(script, webView);
    }

    public void appStateReceived(String statusJson) {
        String format = "GK.appStateReceived(%s);";
        // The status JSON is passed as a quoted, escaped string literal.
        String script = String.format(format, JSONObject.quote(statusJson));
        browserFragment.injectJavascript(script, webView);
    }

    public void enterOtpManually() {
        String script = "GK.enterOtpManually();";
        browserFragment.injectJavascript(script, webView);
    }

    public Collection<String> getSSLCheckWhitelistDomains() {
        return Arrays.asList("dev.payments.example");
    }

    /**
     * Every regex is compiled on each call and must match the whole URL; a match while no callback
     * is set does not stop the loop, and false is returned unless a match was handled.
     */
    public boolean checkEndUrl(String url) {
        if (DortarixSafeBrowser.endUrlRegexes != null) {
            for (int i = 0; i < DortarixSafeBrowser.endUrlRegexes.length; i++) {
                Pattern urlPattern = Pattern.compile(DortarixSafeBrowser.endUrlRegexes[i]);
                Matcher urlMatcher = urlPattern.matcher(url);
                if (urlMatcher.matches()) {
                    if (DortarixSafeBrowser.callBack != null) {
                        // Flag set before the callback runs so the fragment already sees the end
                        // state.
                        browserFragment.endUrlReached = true;
                        DortarixSafeBrowser.callBack.endUrlReached(url);
                        logExcludedUrls();
                        try {
                            browserFragment.onEndUrl(url);
                            // Passes this as the DropoutInterface, so the analysis result arrives
                            // in dropResult.
                            DortarixDropoutAnalyser.getInstance().getDropoutReasons(browserFragment.getWebView(), browserFragment, this);
                        } catch (Exception e) {
                            // If ending or analysis throws, the callback gets the raw session data
                            // directly and the browser exits without dropout reasons.
                            DortarixLogger.logException(className, "Exception while exiting Dortarix Safe", e);
                            if (DortarixSafeBrowser.callBack != null)
                                DortarixSafeBrowser.callBack.endUrlReached(browserFragment.getWebView(), browserFragment.getSessionData());
                            browserFragment.exitBrowser();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void logExcludedUrls() {
        if(excludedUrls == null || excludedUrls.size() == 0)
            return;
        Event event = new Event()
                .setCategory(Event.Category.GODEL)
                .setAction(Event.Action.INFO)
                .setLabel("urls_excluded")
                .setValue(excludedUrls.toString());
        GodelTracker.getInstance().trackEvent(event);
    }

    @Override
    public void dropResult(JSONObject eventJson) {
        try {
            JSONObject requestParams = browserFragment.getSessionData();
            if (requestParams != null) requestParams.put("dropout_reasons",eventJson);
            Event event = new Event()
                    .setCategory(Event.Category.GODEL)
                    .setAction(Event.Action.INFO)
                    .setLabel("session_info")
                    .setValue(String.valueOf(requestParams));
            GodelTracker.getInstance().trackEvent(event);
            DortarixSafeBrowser.callBack.endUrlReached(browserFragment.getWebView(), requestParams);
        } catch (JSONException e) {
            DortarixLogger.logException(className, "Exception sending payment status", e);
        }
        // Runs even after a JSONException, so the host activity always finishes and the browser
        // exits.
        browserFragment.getHostActivity().finish();
        browserFragment.exitBrowser();
    }

    @Override
    public void delegateEvent(String eventType, String eventData) {
        getDelegate().delegateEvent(eventType, eventData);
    }

    @Override
    public void delegateReset() {
        getDelegate().delegateReset();
    }

}
