/*
 * Repeats WebViewClient's own signatures and adds two delegate hooks, so a WebViewClient subclass
 * inherits any of these it does not override.
 */
package in.dortarix.godel.browser;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/** The callbacks that DortarixWebViewClient forwards to its delegate. */
public interface WebviewClientInterface {
    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    void onPageFinished(WebView view, String url);

    void onFormResubmission(WebView view, Message dontResend, Message resend);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * True means WebView should not load the URL.
     */
    boolean shouldOverrideUrlLoading(WebView view, String url);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    /**
     * A null result lets WebView fetch the resource itself.
     */
    WebResourceResponse shouldInterceptRequest(WebView view, String url);

    void delegateEvent(String eventType, String eventData);

    void delegateReset();
}
