/*
 * One Robolectric test that opens PaymentWebViewActivity with a payment URL and a redirect URL. It
 * takes the browser fragment from the content view and drives its WebViewClient by hand, as a
 * WebView would. A link within the payment page loads normally and leaves the activity open. The
 * redirect URL with a query string is overridden and finishes the activity, leaving one counted
 * page in the session data, and the tracker's session_info record then reaches the stub's logs
 * server.
 */
package com.velvirex.battle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvirex.battle.TestSupport;

import in.dortarix.godel.analytics.GodelTracker;
import in.dortarix.godel.ui.DortarixBrowserFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentWebViewActivityTest {

    @Test
    public void endsWhenBrowserReachesRedirectUrl() throws Exception {
        StubServer.start();
        String paymentUrl = StubServer.BASE + "/pay/order1";
        String redirectUrl = StubServer.BASE + "/payment-callback";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentWebViewActivity.class)
                .putExtra("payment_url", paymentUrl)
                .putExtra("redirect_url", redirectUrl);
        PaymentWebViewActivity activity = Robolectric.buildActivity(PaymentWebViewActivity.class, intent).setup().get();
        DortarixBrowserFragment browser = (DortarixBrowserFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        WebView webView = browser.getWebView();
        assertEquals(paymentUrl, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, paymentUrl, null);
        client.onPageFinished(webView, paymentUrl);
        // False lets the WebView load the link itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, StubServer.BASE + "/pay/order1/pay"));
        assertFalse(activity.isFinishing());

        // The redirect URL with an order_id query appended still ends the browser.
        assertTrue(client.shouldOverrideUrlLoading(webView, redirectUrl + "?order_id=order1"));
        assertTrue(activity.isFinishing());
        JSONObject session = browser.getSessionData();
        assertEquals(1, session.getJSONObject("dropout_reasons").getInt("num_pages"));
        String sessionId = GodelTracker.getInstance().getSessionId();
        // The record goes out over HTTP on another thread, so the test polls for it instead of
        // asserting at once.
        TestSupport.waitUntil(10_000, () -> TestSupport.recordsOf(sessionId).contains("session_info"));
    }
}
