/*
 * A page start that is not an end URL resets the start time, records a visit and shows the waiting
 * dialog. Finishing, a load error or an SSL error hides the dialog, and finish and error also
 * record timing from that start. DortarixWebViewClient's checkEndUrl decides for both page starts
 * and URL overrides, and onFormResubmission and shouldInterceptRequest come straight from
 * WebViewClient.
 */
package in.dortarix.godel.browser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.ui.dialog.DortarixWaitingDialogManager;
import in.dortarix.godel.util.DortarixLogger;

/**
 * DortarixWebViewClient's default delegate: WebViewClient's defaults, the end-URL check on page
 * start and on URL override, page records for GodelTracker, and the waiting dialog while a page
 * loads.
 */
public class DummyWebviewClient extends WebViewClient implements WebviewClientInterface {

    private static final String className = "in.dortarix.godel.browser.DummyWebviewClient";
    private final DortarixWebViewClient client;
    /**
     * Also set at construction, so a finish or error that arrives before any page start is timed
     * from when this client was made.
     */
    private long pageStartTime = System.currentTimeMillis();

    public DummyWebviewClient(WebView webView, DortarixBrowserFragment browserFragment, DortarixWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // An end URL returns at once: no new start time, no visit record and no waiting dialog.
        if (client.checkEndUrl(url)) {
            return;
        }
        pageStartTime = System.currentTimeMillis();
        GodelTracker.getInstance().trackPageVisit(url, view.getTitle());
        DortarixWaitingDialogManager.setDialogVisibility(true);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells WebView not to load the URL, so a link to an end URL is never
        // loaded; false lets it load as usual.
        return client.checkEndUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        GodelTracker.getInstance().trackPageLoadTime(url, view.getTitle(), pageStartTime, System.currentTimeMillis());
        DortarixWaitingDialogManager.setDialogVisibility(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The elapsed time is in milliseconds since the last tracked page start, and the WebView
        // error code is passed as the page's status.
        GodelTracker.getInstance().trackPageStatus(failingUrl, System.currentTimeMillis() - pageStartTime, errorCode);
        DortarixWaitingDialogManager.setDialogVisibility(false);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // WebViewClient's default cancels the load on an SSL error, so the page stops there and
        // the dialog is hidden.
        super.onReceivedSslError(view, handler, error);
        DortarixWaitingDialogManager.setDialogVisibility(false);
    }

    @Override
    public void delegateEvent(String eventType, String eventData) {
        DortarixLogger.debug(className, "delegateEvent " + eventType + ": " + eventData);
    }

    @Override
    public void delegateReset() {
        DortarixLogger.debug(className, "delegateReset");
    }
}
