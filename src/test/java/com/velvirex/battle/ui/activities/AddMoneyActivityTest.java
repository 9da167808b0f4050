/*
 * Robolectric tests of AddMoneyActivity against the stub server. setUp starts the stub, stores
 * member id 4711 where login would leave it, sets the stub's minimum to 10 and builds the
 * activity. The payment tests wait for the minimum to arrive and pick an amount. They then read
 * the PaymentWebViewActivity intent the activity starts and follow the stub page's pay or cancel
 * link over real HTTP. Finally they check the toast and the deposit the stub recorded under the
 * order id, while the other tests cover the amount checks and the back arrow.
 */
package com.velvirex.battle.ui.activities;

import static com.velvirex.battle.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.velvirex.battle.R;
import com.velvirex.battle.utils.UserLocalStore;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AddMoneyActivityTest {

    private AddMoneyActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // What the app's login leaves behind.
        RuntimeEnvironment.getApplication().getSharedPreferences(UserLocalStore.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(UserLocalStore.KEY_MEMBER_ID, "4711").commit();
        // Set before the activity is built, because the activity fetches the minimum as it starts;
        // the refusal test's "Minimum amount should be 10" depends on this value.
        StubServer.minAddMoney = 10;
        activity = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
    }

    private void waitForMinimum() throws Exception {
        // Reads the private minAmount field by reflection; a non-null value means the minimum has
        // loaded, and amount checks made before that get the loading refusal.
        java.lang.reflect.Field minAmount = AddMoneyActivity.class.getDeclaredField("minAmount");
        minAmount.setAccessible(true);
        waitUntil(10_000, () -> {
            try {
                return minAmount.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Waits for the payment page to open and follows its pay or cancel link, as the user would. */
    private String payOnStubPage(String link) throws Exception {
        // A one-slot array lets the lambda hand back the intent it polled, since lambdas capture
        // only effectively final locals.
        Intent[] started = new Intent[1];
        waitUntil(10_000, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PaymentWebViewActivity.class.getName(), started[0].getComponent().getClassName());
        String paymentUrl = started[0].getStringExtra("payment_url");
        assertEquals(StubServer.BASE + "/payment-callback", started[0].getStringExtra("redirect_url"));
        // The page must hold a link ending in /pay or /cancel followed by a quote; fetching that
        // link plays the user's tap.
        assertTrue(read(paymentUrl).contains("/" + link + "\""));
        read(paymentUrl + "/" + link);
        // The order id is the URL's last path segment, e.g. .../pay/order1 gives order1, and the
        // deposit is looked up by it.
        return paymentUrl.substring(paymentUrl.lastIndexOf('/') + 1);
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void waitForToast(String text) throws Exception {
        // Before any toast the text is null, which String.valueOf turns into "null", so the check
        // just fails and polling goes on.
        waitUntil(20_000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(text));
    }

    @Test
    public void presetButtonPaysThroughFormGateway() throws Exception {
        StubServer.gatewayKind = "form";
        waitForMinimum();
        activity.findViewById(R.id.btn10).performClick();
        assertEquals("10", ((EditText) activity.findViewById(R.id.editText_amount)).getText().toString());

        String orderId = payOnStubPage("pay");
        waitForToast("Payment successful!");
        String deposit = StubServer.deposits.get(orderId);
        // The deposit doubles as the failure message, so a mismatch shows the JSON the stub
        // recorded.
        assertTrue(deposit, deposit.contains("\"member_id\":\"4711\"") && deposit.contains("\"deposit_amount\":10"));
        assertTrue(activity.findViewById(R.id.button_add_money).isEnabled());
    }

    @Test
    public void typedAmountCancelledThroughZapupiFails() throws Exception {
        StubServer.gatewayKind = "zapupi";
        waitForMinimum();
        ((EditText) activity.findViewById(R.id.editText_amount)).setText("25");
        activity.findViewById(R.id.button_add_money).performClick();

        String orderId = payOnStubPage("cancel");
        waitForToast("Payment failed or cancelled.");
        // A cancelled order still leaves a deposit record carrying the typed amount.
        assertTrue(StubServer.deposits.get(orderId).contains("\"deposit_amount\":25"));
    }

    /** Taps Add Money on screen with amount typed and returns the toast it gives. */
    private static String refusal(AddMoneyActivity screen, String amount) {
        ((EditText) screen.findViewById(R.id.editText_amount)).setText(amount);
        screen.findViewById(R.id.button_add_money).performClick();
        // Runs the tasks the click posted so its toast is there to read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void amountChecksRefuseBeforeAnyOrder() throws Exception {
        waitForMinimum();
        assertEquals("Please enter or select an amount", refusal(activity, ""));
        // Scientific notation is refused as invalid rather than read as 1000.
        assertEquals("Invalid amount entered", refusal(activity, "1e3"));
        assertEquals("Minimum amount should be 10", refusal(activity, "5"));
        assertTrue(activity.findViewById(R.id.button_add_money).isEnabled());

        StubServer.minAddMoney = null;
        // With no minimum from the stub, this second activity never finishes loading, so even a
        // valid amount gets the wait refusal.
        AddMoneyActivity unloaded = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        assertEquals("Please wait while we load payment details", refusal(unloaded, "50"));
    }

    @Test
    public void backArrowOpensWallet() {
        activity.findViewById(R.id.back_from_addcoin).performClick();
        assertEquals(MyWalletActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
