/*
 * Hosts the payment browser in the activity's content area and registers itself as
 * DortarixSafeBrowser's static callback, whose three methods here only write to the debug log. The
 * end-URL pattern and the callback are set on every onCreate, before the fragment is made or
 * found, and onDestroy gives the callback up again.
 */
package com.velvirex.battle.ui.activities;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import in.dortarix.godel.browser.DortarixWebViewClient;
import in.dortarix.godel.ui.DortarixBrowserFragment;
import in.dortarix.juspaysafe.DortarixSafeBrowser;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Shows the gateway's payment page (extra payment_url) in the payment browser. Reaching
 * redirect_url, or anything that follows it, ends the browser, which finishes this activity.
 */
public class PaymentWebViewActivity extends AppCompatActivity implements DortarixSafeBrowser.Callback {

    private static final String TAG = "PaymentDebug";
    private DortarixBrowserFragment browserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pattern.quote makes the redirect URL match literally, so its dots or question marks are
        // not read as regex syntax, and the trailing ".*" also accepts whatever follows it, such
        // as a query string.
        DortarixSafeBrowser.endUrlRegexes = new String[]{Pattern.quote(getIntent().getStringExtra("redirect_url")) + ".*"};
        DortarixSafeBrowser.callBack = this;
        // Only a fresh start builds the fragment; after recreation the fragment manager restores
        // the old one, which is found by its container id so a second browser isn't stacked on it.
        if (savedInstanceState == null) {
            browserFragment = new DortarixBrowserFragment();
            Bundle arguments = new Bundle();
            arguments.putString(DortarixBrowserFragment.ARG_URL, getIntent().getStringExtra("payment_url"));
            browserFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, browserFragment).commitNow();
        } else {
            browserFragment = (DortarixBrowserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * super is not called, so back never closes the activity by itself; the WebView's client
     * handles it.
     */
    @Override
    public void onBackPressed() {
        ((DortarixWebViewClient) browserFragment.getWebView().getWebViewClient()).handleBackPress("true");
    }

    @Override
    public void onPageStarted(WebView webView, String url) {
        Log.d(TAG, "Payment page started: " + url);
    }

    @Override
    public void endUrlReached(String url) {
        Log.d(TAG, "Payment page reached its end: " + url);
    }

    @Override
    public void endUrlReached(WebView webView, JSONObject sessionData) {
        Log.d(TAG, "Payment browser session: " + sessionData);
    }

    @Override
    protected void onDestroy() {
        // The check keeps a newer instance's registration, made in its own onCreate, from being
        // wiped when an older instance is destroyed later.
        if (DortarixSafeBrowser.callBack == this) {
            DortarixSafeBrowser.callBack = null;
        }
        super.onDestroy();
    }
}
