/*
 * Drives a browser fragment's progress bar from WebView load progress, and routes JavaScript
 * dialogs and console output into logging, analytics and fragment actions. Progress values are
 * animated up to 100, where the bar is set directly and hidden; the latest value is kept in a
 * static field shared by all instances. Alert, confirm and prompt each post a fragment action on
 * the UI thread and hide the waiting dialog so the WebView's own dialog shows, unless config
 * suppresses an alert. Console errors saying GK is missing shortly after a back press trigger a
 * separate fragment action.
 */
package in.dortarix.godel.browser;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import in.dortarix.godel.analytics.Event;
import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.core.ConfigService;
import in.dortarix.godel.core.Constants;
import in.dortarix.godel.core.FnInvokerThread;
import in.dortarix.godel.core.WebLabService;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.dialog.DortarixWaitingDialogManager;
import in.dortarix.godel.util.DortarixLogger;
import in.dortarix.godel.util.SessionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DortarixWebChromeClient extends WebChromeClient {

    /**
     * Supplies the progress bar, host activity and target of every FnInvokerThread call; only
     * onConsoleMessage checks it for null.
     */
    private DortarixBrowserFragment browserFragment;
    /**
     * Static, so it holds the value last written by any instance, not just this one.
     */
    private static int lastProgress;
    public DortarixWebChromeClient(DortarixBrowserFragment browserFragment) {
        super();
        this.browserFragment = browserFragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        lastProgress = newProgress;
        // When WebLabService has no instance the bar is still driven; only an instance that
        // reports "progress_bar" disabled hides it.
        if (WebLabService.getInstance() == null || WebLabService.getInstance().isEnabled("progress_bar")) {
            if (newProgress < 100) {
                // A value below the bar's current one resets the bar first so the animation climbs
                // from zero; e.g. bar at 80, new value 10 gives 0 then an animation to 10.
                if (newProgress < browserFragment.getProgressBar().getProgress()) {
                    browserFragment.getProgressBar().setProgress(0);
                }
                ObjectAnimator animation = ObjectAnimator.ofInt(browserFragment.getProgressBar(), "progress", newProgress);
                animation.setDuration(500);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.start();
                DortarixLogger.debug("DortarixWebChromeClient", "onProgressChanged: setting progress as " + newProgress);
            } else {
                browserFragment.getProgressBar().setProgress(newProgress);
                browserFragment.getProgressBar().setVisibility(View.GONE);
            }
        } else
            browserFragment.getProgressBar().setVisibility(View.GONE);
    }

    /**
     * May reflect another instance's WebView, since the field is static.
     */
    public static int getLastProgress() {
        return lastProgress;
    }

    @Override
    public boolean onJsAlert(WebView view, String url,
                             String message, JsResult result) {
        DortarixLogger.debug("Godel", "Javascript Alert: " + message);
        GodelTracker.getInstance().trackMessage("Javascript Alert: " + message);
        Event event = new Event()
                .setCategory(Event.Category.GODEL)
                .setAction(Event.Action.INFO)
                .setLabel("js_alert")
                .setValue(message);
        GodelTracker.getInstance().trackEvent(event);
        boolean isUserError = false;
        // Strips everything but letters before matching, e.g. "OTP cannot be empty!" becomes
        // "otpcannotbeempty" in lower case, which contains "cannotbe"; "Invalid PIN" matches
        // "invalid" in any case.
        String lettersOnly = message.replaceAll("[^A-Za-z]+", "").toLowerCase(Locale.ROOT);
        List<String> authErrorList = new ArrayList<String>();
        authErrorList.add("cannotbe");
        authErrorList.add("invalid");
        for (String error : authErrorList) {
            if (lettersOnly.contains(error)) isUserError = true;
        }

        if(isUserError){
            Event userEvent = new Event()
                    .setCategory(Event.Category.GODEL)
                    .setAction(Event.Action.INFO)
                    .setLabel("user_errors")
                    .setValue(message);
            GodelTracker.getInstance().trackEvent(userEvent);
        }
        // Posts the fragment's CHANGE_UBER_VISIBILITY action with the callback name as its
        // argument; this happens whether or not the alert is later suppressed.
        browserFragment.getHostActivity().runOnUiThread(new FnInvokerThread(browserFragment, Constants.AcsInterfaceConstants.CHANGE_UBER_VISIBILITY, new String[]{"onJsAlert"}));
        // A suppressed alert is confirmed so the page's alert() call returns, and returning true
        // stops the WebView from drawing a dialog; otherwise the waiting dialog is hidden and
        // false lets the default dialog appear.
        if (ConfigService.getInstance().shouldSuppressJsAlert(url, message)) {
            GodelTracker.getInstance().trackInfo("suppressing_dialog", "Url: " + url + " ,Message: " + message);
            result.confirm();
            return true;
        } else {
            DortarixWaitingDialogManager.setDialogVisibility(false);
            return false;
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url,
                               String message, JsResult result) {
        // Confirm posts two fragment actions in this order, then hides the waiting dialog and
        // falls back to the default dialog.
        browserFragment.getHostActivity().runOnUiThread(new FnInvokerThread(browserFragment, Constants.AcsInterfaceConstants.SET_JAVASCRIPT_TO_OPEN_WINDOWS, new String[]{"onJsConfirm"}));
        browserFragment.getHostActivity().runOnUiThread(new FnInvokerThread(browserFragment, Constants.AcsInterfaceConstants.CHANGE_UBER_VISIBILITY, new String[]{"onJsConfirm"}));
        DortarixWaitingDialogManager.setDialogVisibility(false);
        return false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url,
                              String message, String defaultValue, JsPromptResult result) {
        browserFragment.getHostActivity().runOnUiThread(new FnInvokerThread(browserFragment, Constants.AcsInterfaceConstants.CHANGE_UBER_VISIBILITY, new String[]{"onJsPrompt"}));
        DortarixWaitingDialogManager.setDialogVisibility(false);
        return false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        String msg = String.format("Line: %s, Msg: %s", consoleMessage.lineNumber(), consoleMessage.message());
        if(browserFragment != null && browserFragment.getHostActivity() != null){
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                // GK missing within a second of a forwarded back press
                if (msg.contains("GK is not defined")) {
                    // The timestamp is set by DortarixWebViewClient.handleBackPress just before it
                    // injects the back-press script; e.g. an error 400 ms after the press gives
                    // 400 ≤ 1000 and fires GK_UNDEFINED_BP.
                    long timeSinceBackPress = System.currentTimeMillis() - SessionInfo.getInstance().getLastBackPressTime();
                    if (timeSinceBackPress <= 1000L)
                        browserFragment.getHostActivity().runOnUiThread(new FnInvokerThread(browserFragment, Constants.AcsInterfaceConstants.GK_UNDEFINED_BP, new String[0]));
                }
                DortarixLogger.error("Godel", msg);
            } else {
                DortarixLogger.debug("Godel", msg);
            }
        }
        // Returning false leaves the WebView's default console handling in place as well.
        return false;
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice what is asked, ignoring the current quota: a 5 MB requirement yields a 10
        // MB quota.
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

}
