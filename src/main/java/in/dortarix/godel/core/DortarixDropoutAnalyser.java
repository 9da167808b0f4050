/*
 * Copies the browser's state into one JSON object: URL and title from the WebView, page count from
 * the fragment's session data, and progress and flags from static or singleton state. It then
 * passes that object once to the listener, on the calling thread.
 */
package in.dortarix.godel.core;

import android.webkit.WebView;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.browser.DortarixWebChromeClient;
import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.godel.util.DropoutInterface;

import org.json.JSONException;
import org.json.JSONObject;

/** Works out where the user left the payment browser and hands that to a DropoutInterface. */
public class DortarixDropoutAnalyser {

    /**
     * Made on the first getInstance call; it holds no state of its own.
     */
    private static DortarixDropoutAnalyser instance;

    public static synchronized DortarixDropoutAnalyser getInstance() {
        if (instance == null) {
            instance = new DortarixDropoutAnalyser();
        }
        return instance;
    }

    public void getDropoutReasons(WebView webView, DortarixBrowserFragment fragment, DropoutInterface listener) throws JSONException {
        JSONObject reasons = new JSONObject();
        // put with a null value drops the key, so a WebView with no URL or title leaves last_url
        // or title out.
        reasons.put("last_url", webView.getUrl());
        reasons.put("title", webView.getTitle());
        // 0 when num_pages was never put in the session data.
        reasons.put("num_pages", fragment.getSessionData().optInt("num_pages", 0));
        reasons.put("progress", DortarixWebChromeClient.getLastProgress());
        reasons.put("page_loading", DortarixWebViewClient.pageLoading);
        reasons.put("session_started", GodelTracker.getInstance().isSessionStarted());
        listener.dropResult(reasons);
    }
}
