/*
 * Builds its view in code: a JavaScript-enabled WebView with a horizontal progress bar pinned on
 * top. Each view creation restarts GodelTracker, attaches the two clients and starts loading the
 * ARG_URL page. Session data from the visit lives in one JSONObject that other classes read and
 * write. Leaving goes through exitBrowser, and the public actions taking one String or none are
 * what FnInvokerThread finds by name.
 */
package in.dortarix.godel.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DortarixWebChromeClient;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.ui.dialog.DortarixWaitingDialogManager;
import in.dortarix.godel.util.DortarixLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment browser: a WebView with a progress bar, driven by DortarixWebViewClient and
 * DortarixWebChromeClient, with a fresh GodelTracker for each browser. It loads the URL given in
 * its ARG_URL argument.
 */
public class DortarixBrowserFragment extends GodelFragment {

    private static final String TAG = "in.dortarix.godel.ui.DortarixBrowserFragment";
    public static final String ARG_URL = "url";

    public enum state {STARTING, FINISHING}

    /** Lets resetSingleton(FINISHING) reset the tracker; false while a browser runs. */
    public static boolean trackerResetAllowed = false;
    public boolean backPressEnabled = true;
    public boolean endUrlReached = false;

    private WebView webView;
    private ProgressBar progressBar;
    private final JSONObject sessionData = new JSONObject();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        FrameLayout root = new FrameLayout(context);
        root.setId(View.generateViewId());
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // WebView reports page progress from 0 to 100, so with this maximum a reported value can
        // be shown without scaling.
        progressBar.setMax(100);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // The flag is cleared before the tracker restarts, so a delayed FINISHING reset left by an
        // earlier browser's exitBrowser can't reset the tracker this browser now uses.
        trackerResetAllowed = false;
        GodelTracker.resetSingleton(state.STARTING);
        GodelTracker.getInstance().loadLogPushConfig();
        // The client is not kept here; the activity later reads it back through
        // getWebView().getWebViewClient() and casts it, so it must end up installed on this
        // WebView.
        new DortarixWebViewClient(webView, this);
        webView.setWebChromeClient(new DortarixWebChromeClient(this));
        // The dialog manager gets its activity before loadUrl, since page callbacks show and hide
        // the waiting dialog from the first page on; onDestroyView hands it null again.
        DortarixWaitingDialogManager.init(requireActivity());
        // requireArguments throws when no arguments were set, so ARG_URL must be supplied.
        webView.loadUrl(requireArguments().getString(ARG_URL));
        return root;
    }

    @Override
    public void onDestroyView() {
        DortarixWaitingDialogManager.init(null);
        super.onDestroyView();
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(DortarixWebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }

    /**
     * A JSONException, which org.json raises on a NaN or infinite number, is logged and the key
     * left as it was; a null value removes the key.
     */
    public void putSessionData(String key, Object value) {
        try {
            sessionData.put(key, value);
        } catch (JSONException e) {
            DortarixLogger.logException(TAG, "Could not keep session data " + key, e);
        }
    }

    public JSONObject getSessionData() {
        return sessionData;
    }

    public void injectJavascript(String script, WebView webView) {
        // WebView must be driven from the UI thread, so the script is posted there, and its result
        // is dropped by passing no callback.
        getHostActivity().runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }

    /** The child fragment that stands visible over the browser, or null. */
    public Fragment getVisibleFragment() {
        // Returns the first visible child in the fragment manager's order, so with two visible
        // children the earlier one wins.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    public void hideWaitingFragment(String reason) {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof WaitingFragment) {
                // commitNowAllowingStateLoss removes the screen at once and does not throw after
                // the host's state was saved; the reason is logged once for each screen removed.
                getChildFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                DortarixLogger.debug(TAG, reason);
            }
        }
    }

    public boolean isGodelEnabled() {
        return isBrowserSettingOn("godel_enabled");
    }

    /** Goes back in the WebView's history, or leaves the browser when there is none. */
    public void onDefaultBackPress() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // exitBrowser runs first, so tracking ends whenever back leaves the browser.
            exitBrowser();
            getHostActivity().finish();
        }
    }

    public void onEndUrl(String url) {
        // Loading stops at the end URL, and the URL is kept under end_url in sessionData.
        webView.stopLoading();
        putSessionData("end_url", url);
    }

    /** Ends tracking: one more post now, and the tracker's reset after its exit delay. */
    public void exitBrowser() {
        trackerResetAllowed = true;
        try {
            GodelTracker.getInstance().exitTrackingWithDelay();
        } catch (JSONException e) {
            DortarixLogger.logException(TAG, "Exception while exiting tracking", e);
        }
    }

    /** Action: hides the waiting screen. */
    public void changeUberVisibility(String caller) {
        hideWaitingFragment("Waiting screen hidden by " + caller);
    }

    /** Action: lets page scripts open windows. */
    public void setJavascriptToOpenWindows(String caller) {
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /** Action: the page has no GK to take the back press, so the default one runs. */
    public void gkUndefinedBp() {
        // Takes no arguments, so FnInvokerThread reaches it only with an empty args array.
        onDefaultBackPress();
    }

    public static boolean isAnalyticsEnabled() {
        return isBrowserSettingOn("analytics_enabled");
    }

    public static String getLogsUrl() {
        JSONObject logsServer = ConfigService.getInstance().getJSONObject("logs_server");
        String url = logsServer == null ? "" : logsServer.optString("url", "");
        // An absent logs_server, an absent url or an empty url all give DISABLED, e.g.
        // {"logs_server":{"url":""}} returns DISABLED.
        return url.isEmpty() ? "DISABLED" : url;
    }

    private static boolean isBrowserSettingOn(String key) {
        JSONObject browser = ConfigService.getInstance().getJSONObject("browser");
        // A missing browser object or key reads as off.
        return browser != null && browser.optBoolean(key, false);
    }

    /** The device's own address: the first one that is not a loopback address, or "". */
    public static String getIpAddress() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, and the
            // result can be an IPv6 address. A listing failure, such as the null that
            // getNetworkInterfaces gives when there are none, ends in the catch and returns "".
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            DortarixLogger.logException(TAG, "Could not read the device's address", e);
        }
        return "";
    }
}
