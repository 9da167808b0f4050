package in.dortarix.juspaysafe;

import android.webkit.WebView;

import org.json.JSONObject;

/** What the host hands the payment browser: the end URLs and the callback that hears of them. */
public class DortarixSafeBrowser {

    public interface Callback {
        void onPageStarted(WebView webView, String url);

        void endUrlReached(String url);

        void endUrlReached(WebView webView, JSONObject sessionData);
    }

    public static Callback callBack;
    /** Each must match a whole URL for it to end the browser. */
    public static String[] endUrlRegexes;
}
