/*
 * Lets a logged-in user top up their wallet. An amount is typed or picked from preset buttons and
 * checked against a server minimum. A payment order is then created with whichever gateway the
 * server config describes, the payment page opens in a web view, and a background thread polls the
 * gateway until the order reaches a final state. Volley carries requests to the app's own API
 * (minimum amount, gateway config, deposit record), while OkHttp talks to the gateway and the
 * webhook. The isPaymentInProgress flag and the disabled buttons allow one payment at a time, and
 * each ending of the flow calls releasePaymentLock to clear them.
 */
package com.velvirex.battle.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.velvirex.battle.R;
import com.velvirex.battle.models.CurrentUser;
import com.velvirex.battle.utils.UserLocalStore;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity {

    private static final String TAG = "PaymentDebug";
    /**
     * Request code that tags the web view launch made in openPaymentBrowser.
     */
    private static final int PAYMENT_WEBVIEW_REQUEST = 1001;
    /**
     * Receives a form post carrying only the order id, sent by the poller once the gateway reports
     * a final status.
     */
    private static final String OWN_WEBHOOK_URL = "https://app.example/payment-callback.php";

    private EditText editTextAmount;
    private Button buttonAddMoney;
    private Button btn10, btn20, btn50, btn100, btn200;

    private RequestQueue mQueue;
    private OkHttpClient httpClient;

    /**
     * Server minimum, kept as the raw string. It stays null until fetchMinAddMoney's response
     * arrives, and initiatePayment refuses to start while it is null or unparsable.
     */
    private String minAmount;
    private CurrentUser user;

    /**
     * Volatile because the UI thread writes these flags while the poller thread and OkHttp
     * callback threads read them. The poller loop keeps running only while isPollingActive is
     * true.
     */
    private volatile boolean isPollingActive = false;
    /**
     * Set to true on the UI thread in initiatePayment. It is cleared only inside
     * releasePaymentLock, which posts the change to the UI thread.
     */
    private volatile boolean isPaymentInProgress = false;

    /**
     * Records the order being polled; startPaymentStatusPolling writes both fields each time it
     * starts.
     */
    private String currentOrderId;
    private int currentAmount;

    /**
     * Gateway settings rebuilt from the payment-config response for every payment. isZap picks the
     * wire format for both order creation and status checks: JSON bodies with zap_key, or form
     * bodies with user_token.
     */
    private static class GatewayConfig {
        String name;
        String token;
        String createOrderUrl;
        String checkStatusUrl;
        String callbackUrl;
        String providerType;
        boolean isZap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        httpClient = new OkHttpClient();

        // Volley delivers its responses on the main thread, so the Volley callbacks here can touch
        // views and show toasts directly.
        mQueue = Volley.newRequestQueue(this);

        UserLocalStore userLocalStore = new UserLocalStore(this);
        user = userLocalStore.getLoggedInUser();

        findViewById(R.id.back_from_addcoin).setOnClickListener(v -> {
            navigateToWallet();
        });

        editTextAmount = findViewById(R.id.editText_amount);
        buttonAddMoney = findViewById(R.id.button_add_money);
        btn10 = findViewById(R.id.btn10);
        btn20 = findViewById(R.id.btn20);
        btn50 = findViewById(R.id.btn50);
        btn100 = findViewById(R.id.btn100);
        btn200 = findViewById(R.id.btn200);

        setAmountButtonListeners();
        // Starts loading the minimum right away, so it is usually ready before the first tap.
        fetchMinAddMoney();

        buttonAddMoney.setOnClickListener(v -> initiatePayment());
    }

    private void setAmountButtonListeners() {
        // A preset tap copies its label into the amount field and starts the payment at once. No
        // separate confirm tap is needed, and the label must parse as an integer or
        // initiatePayment shows the invalid-amount toast.
        View.OnClickListener amountButtonListener = v -> {
            Button clickedButton = (Button) v;
            editTextAmount.setText(clickedButton.getText().toString());
            // Clears every preset before marking the tapped one, so at most one stays highlighted.
            resetButtonSelection();
            clickedButton.setSelected(true);
            // initiatePayment() ko direct call karein
            initiatePayment();
        };
        btn10.setOnClickListener(amountButtonListener);
        btn20.setOnClickListener(amountButtonListener);
        btn50.setOnClickListener(amountButtonListener);
        btn100.setOnClickListener(amountButtonListener);
        btn200.setOnClickListener(amountButtonListener);
    }

    private void resetButtonSelection() {
        btn10.setSelected(false);
        btn20.setSelected(false);
        btn50.setSelected(false);
        btn100.setSelected(false);
        btn200.setSelected(false);
    }

    /**
     * Locks both the presets and the main button while a payment runs; releasePaymentLock turns
     * them back on.
     */
    private void setPaymentButtonsEnabled(boolean enabled) {
        btn10.setEnabled(enabled);
        btn20.setEnabled(enabled);
        btn50.setEnabled(enabled);
        btn100.setEnabled(enabled);
        btn200.setEnabled(enabled);
        buttonAddMoney.setEnabled(enabled);
    }

    private interface ConfigCallback {
        void onReady(GatewayConfig config);
        void onError(String msg);
    }

    /**
     * Fetches the config fresh for each payment, so server-side gateway changes apply to the next
     * attempt. Exactly one of onReady or onError is called: onError fires on a network failure, a
     * missing token, create URL or status URL, or any exception while parsing.
     */
    private void fetchGatewayConfig(ConfigCallback callback) {
        String url = getResources().getString(R.string.api) + "payment-config";
        Log.d(TAG, "Fetching gateway config from: " + url);

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                response -> {
                    try {
                        String token = response.optString("api_token", "");
                        String createOrderUrl = response.optString("create_order_url", "");
                        String checkStatusUrl = response.optString("check_status_url", "");

                        if (token.isEmpty() || createOrderUrl.isEmpty() || checkStatusUrl.isEmpty()) {
                            // Token is stripped before logging
                            JSONObject safeConfig = new JSONObject(response.toString());
                            safeConfig.remove("api_token");
                            Log.e(TAG, "Gateway config incomplete: " + safeConfig);
                            callback.onError("Payment gateway configured nahi hai. Thodi der baad try karein.");
                            return;
                        }

                        GatewayConfig gc = new GatewayConfig();
                        gc.name           = response.optString("gateway_name", "UPI");
                        gc.token          = token;
                        gc.createOrderUrl = createOrderUrl;
                        gc.checkStatusUrl = checkStatusUrl;
                        gc.callbackUrl    = response.optString("callback_url", "");
                        gc.providerType   = response.optString("provider_type", "");
                        // isZap is true if provider_type or gateway_name matches the literal
                        // ignoring case and surrounding spaces, or if the create URL contains the
                        // domain. For example, a response with no gateway_name gets the default
                        // "UPI", which fails the name test, so the result then depends on the
                        // other two tests.
                        gc.isZap = "zapupi".equalsIgnoreCase(gc.providerType.trim())
                                || "zapupi".equalsIgnoreCase(gc.name.trim())
                                || createOrderUrl.toLowerCase().contains("zapupi.com");
                        Log.d(TAG, "Active gateway = " + gc.name);
                        callback.onReady(gc);
                    } catch (Exception e) {
                        Log.e(TAG, "Gateway config parse error: " + e.getMessage(), e);
                        callback.onError("Payment config read nahi ho paayi.");
                    }
                },
                error -> {
                    // Logs the server's error body when one came back, and the exception text
                    // otherwise.
                    Log.e(TAG, "Gateway config fetch FAILED: " +
                            (error.networkResponse != null && error.networkResponse.data != null
                                    ? new String(error.networkResponse.data) : error.toString()));
                    callback.onError("Payment gateway load nahi ho paaya. Internet check karein.");
                });
        mQueue.add(request);
    }

    /**
     * Checks run in this order: a payment already running, an empty field, an unparsable amount,
     * the minimum not yet loaded, an unparsable minimum, and an amount below the minimum. Each
     * failure shows a toast and returns before the lock is taken. For example, with minimum "50"
     * and input "20", the comparison 20 < 50 stops it.
     */
    private void initiatePayment() {
        if (isPaymentInProgress) {
            showToast("Please wait, your previous payment is still processing");
            return;
        }

        String amountStr = editTextAmount.getText().toString();
        if (amountStr.isEmpty()) {
            showToast("Please enter or select an amount");
            return;
        }

        final int amount;
        try {
            // parseInt rejects decimals such as "10.5" and values beyond int range, and both land
            // in the invalid-amount toast.
            amount = Integer.parseInt(amountStr);
        } catch (NumberFormatException e) {
            showToast("Invalid amount entered");
            return;
        }

        if (minAmount == null) {
            showToast("Please wait while we load payment details");
            // Starts the fetch again so that a later tap can succeed once the minimum has loaded.
            fetchMinAddMoney();
            return;
        }

        // Server se min_add_amount jo waala hon — extra client clamp nahi
        try {
            int min = Integer.parseInt(minAmount);
            if (amount < min) {
                showToast("Minimum amount should be " + minAmount);
                return;
            }
        } catch (NumberFormatException e) {
            showToast("Payment details load nahi ho payi, dobara try karein");
            fetchMinAddMoney();
            return;
        }

        // The lock is taken before the asynchronous config fetch. From here, every path must reach
        // releasePaymentLock: onError calls it directly, and onReady leads to createOrder, whose
        // failure branches and the poller call it.
        isPaymentInProgress = true;
        setPaymentButtonsEnabled(false);

        fetchGatewayConfig(new ConfigCallback() {
            @Override
            public void onReady(GatewayConfig cfg) {
                createOrder(amount, cfg);
            }
            @Override
            public void onError(String msg) {
                showToast(msg);
                releasePaymentLock();
            }
        });
    }

    // 8 alphanumeric characters (letters a-z/A-Z and digits 0-9 only)
    private String generateServerCompatibleOrderId() {
        // Each of the 8 positions picks from the 62 characters. Math.random() is below 1, so
        // (int)(r * 62) falls in 0..61. For example, r = 0.5 gives index 31, which is 'f'. No
        // uniqueness check is made against earlier ids.
        int length = 8;
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt((int)(Math.random() * chars.length())));
        }
        return sb.toString();
    }

    private void createOrder(final int amount, final GatewayConfig config) {
        // Reloads the logged-in user from local storage so the member id sent matches the stored
        // session.
        user = new UserLocalStore(getApplicationContext()).getLoggedInUser();

        final String orderId = generateServerCompatibleOrderId();

        // Sends the pending deposit row (status "0") to the app's API, keyed by this order id.
        // Volley sends it on its own while the gateway order is created, and the gateway call does
        // not wait for it.
        postDepositDetails(amount, "0", orderId); // insert entry first

        // Falls back to the built-in URL when the config has no callback_url. The chosen URL goes
        // to the gateway and to the web view as redirect_url, so both use the same value.
        final String redirectUrl = (config.callbackUrl != null && !config.callbackUrl.isEmpty())
                ? config.callbackUrl : "https://yourapp.com/payment-callback";

        RequestBody requestBody;
        // The isZap branch builds a JSON body with zap_key and success, failed and timeout URLs.
        // The other branch builds a form with user_token, redirect_url and the member id as
        // remark1.
        if (config.isZap) {
            try {
                JSONObject json = new JSONObject();
                json.put("zap_key",         config.token);
                json.put("order_id",        orderId);
                json.put("amount",          String.valueOf(amount));
                json.put("customer_mobile", "9000000000");
                json.put("remark",          "Wallet Topup | " + user.getMemberid());
                json.put("success_url",     redirectUrl);
                json.put("failed_url",      redirectUrl);
                json.put("timeout_url",     redirectUrl);
                requestBody = RequestBody.create(
                        okhttp3.MediaType.parse("application/json; charset=utf-8"),
                        json.toString()
                );
            } catch (JSONException e) {
                // A body-build failure must release the lock itself, because no network callback
                // will run.
                handlePaymentError("Payment request build nahi ho paayi");
                releasePaymentLock();
                return;
            }
        } else {
            requestBody = new FormBody.Builder()
                    .add("user_token",       config.token)
                    .add("order_id",         orderId)
                    .add("amount",           String.valueOf(amount))
                    .add("customer_mobile",  "9000000000")
                    .add("redirect_url",     redirectUrl)
                    .add("remark1",          String.valueOf(user.getMemberid()))
                    .build();
        }

        Request request = new Request.Builder()
                .url(config.createOrderUrl)
                .post(requestBody)
                .build();

        Log.d(TAG, "Creating order via " + config.name + " -> orderId: " + orderId + ", amount: " + amount +
                ", memberId: " + (user != null ? user.getMemberid() : "null"));

        // OkHttp runs these callbacks on a background thread, which is why error toasts and lock
        // release go through runOnUiThread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Network failure while creating order: " + e.getMessage(), e);
                handlePaymentError("Network error: " + e.getMessage());
                releasePaymentLock();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The response body can be read only once, so it is saved here for both logging
                // and parsing.
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "HTTP code: " + response.code() + " | Body: " + responseBody);

                if (!response.isSuccessful()) {
                    handlePaymentError("HTTP " + response.code() + ": " + responseBody);
                    releasePaymentLock();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);

                    String paymentUrl;
                    boolean isSuccess;
                    String finalOrderId;

                    // The two response shapes differ. For isZap, success is the string "success"
                    // and payment_url and order_id sit at the top level. Otherwise, status is a
                    // boolean and those fields sit inside a result object.
                    if (config.isZap) {
                        isSuccess = "success".equalsIgnoreCase(jsonResponse.optString("status", ""));
                        paymentUrl = jsonResponse.optString("payment_url", "");
                        // Prefers the order id returned by the gateway for polling and falls back
                        // to the locally generated one. The deposit row was already recorded under
                        // the local id.
                        finalOrderId = jsonResponse.optString("order_id", orderId);
                    } else {
                        isSuccess = jsonResponse.optBoolean("status", false);
                        JSONObject result = jsonResponse.optJSONObject("result");

                        // status true hai lekin result gayab => incomplete response
                        if (isSuccess && result == null) {
                            handlePaymentError("Gateway response me result missing hai");
                            releasePaymentLock();
                            return;
                        }

                        paymentUrl = result != null ? result.optString("payment_url", "") : "";
                        // When status is false, result may be null. In that case the URL is left
                        // empty and the local order id is kept, and the else branch below reports
                        // the message.
                        finalOrderId = result != null ? result.optString("orderId", orderId) : orderId;
                    }

                    if (isSuccess) {
                        if (paymentUrl.isEmpty()) {
                            handlePaymentError("Payment URL nahi mila");
                            releasePaymentLock();
                            return;
                        }

                        // Opens the payment page and starts polling together. The lock stays held
                        // until the poller reaches a final state or gives up.
                        openPaymentBrowser(paymentUrl, redirectUrl);
                        startPaymentStatusPolling(finalOrderId, amount, config);

                    } else {
                        handlePaymentError(jsonResponse.optString("message", "Order creation failed"));
                        releasePaymentLock();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSON parse failed: " + e.getMessage() + " | Raw: " + responseBody);
                    handlePaymentError("Parse error: " + e.getMessage());
                    releasePaymentLock();
                }
            }
        });
    }

    private void openPaymentBrowser(String paymentUrl, String redirectUrl) {
        // Posted to the UI thread because the caller runs on an OkHttp callback thread.
        runOnUiThread(() -> {
            Intent intent = new Intent(AddMoneyActivity.this, PaymentWebViewActivity.class);
            intent.putExtra("payment_url", paymentUrl);
            intent.putExtra("redirect_url", redirectUrl);
            startActivityForResult(intent, PAYMENT_WEBVIEW_REQUEST);
        });
    }

    /**
     * Polls on a new thread using blocking OkHttp calls. Each round sleeps 5 s before checking, so
     * the first check comes 5 s after the order is created. With 72 rounds that is 360 s of sleep,
     * about 6 minutes plus request time.
     */
    private void startPaymentStatusPolling(String orderId, int amount, GatewayConfig config) {
        this.currentOrderId = orderId;
        this.currentAmount = amount;
        isPollingActive = true;

        new Thread(() -> {
            int pollCount = 0;
            int maxPolls = 72; // 5 seconds apart, ~6 minutes max wait before giving up

            while (isPollingActive && pollCount < maxPolls) {
                try {
                    Thread.sleep(5000);
                    // Stops as soon as a check reports a final status. In that case
                    // handlePaymentStatus has already queued the toast and the lock release.
                    if (checkOrderStatus(orderId, amount, config)) break;
                    pollCount++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Cleared on every exit so that later readers see polling as finished.
            isPollingActive = false;

            // Only the give-up path is handled here. If the loop ends because isPollingActive was
            // cleared or the thread was interrupted, pollCount stays below 72 and no toast or
            // release comes from this thread.
            if (pollCount >= maxPolls) {
                runOnUiThread(() -> {
                    showToast("Payment status unknown, please check your wallet later");
                    releasePaymentLock();
                });
            }
        }).start();
    }

    // ZapUPI gateway ka order status check karta hai (JSON body, data.status).
    private boolean checkOrderStatusZap(String orderId, int amount, GatewayConfig config) {
        // Returns true only for a final status. A non-2xx reply, a missing data object, a pending
        // or unknown status, or any exception returns false, and the poller simply tries again
        // next round.
        try {
            JSONObject json = new JSONObject();
            json.put("zap_key", config.token);
            json.put("order_id", orderId);
            RequestBody body = RequestBody.create(
                    okhttp3.MediaType.parse("application/json; charset=utf-8"),
                    json.toString()
            );

            Request request = new Request.Builder()
                    .url(config.checkStatusUrl)
                    .post(body)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) return false;
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "ZapUPI status response: " + responseBody);

                JSONObject jsonResponse = new JSONObject(responseBody);
                JSONObject data = jsonResponse.optJSONObject("data");
                if (data == null) return false;

                String status = data.optString("status", "");
                // Matches ignore case. Success, and any of Failed, Failure, Cancelled, Timeout or
                // Expired, first post to the webhook (a blocking call on this thread) and then
                // hand the outcome to the UI.
                if ("Success".equalsIgnoreCase(status)) {
                    notifyOwnWebhook(orderId);
                    handlePaymentStatus("COMPLETED", orderId, amount);
                    return true;
                } else if ("Failed".equalsIgnoreCase(status) || "Failure".equalsIgnoreCase(status)
                            || "Cancelled".equalsIgnoreCase(status) || "Timeout".equalsIgnoreCase(status)
                            || "Expired".equalsIgnoreCase(status)) {
                    notifyOwnWebhook(orderId);
                    handlePaymentStatus("FAILED", orderId, amount);
                    return true;
                }
                // Pending / Processing / unknown => keep polling
                Log.d(TAG, "ZapUPI payment still pending: " + orderId + " (" + status + ")");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "ZapUPI polling error: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Routes isZap configs to their own checker. Otherwise, a final status needs a successful HTTP
     * reply, a true top-level status and a result object. A txnStatus of SUCCESS maps to
     * COMPLETED, FAILURE or FAILED maps to FAILED, and anything else returns false so polling
     * continues.
     */
    private boolean checkOrderStatus(String orderId, int amount, GatewayConfig config) {
        if (config.isZap) {
            return checkOrderStatusZap(orderId, amount, config);
        }
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("user_token", config.token)
                    .add("order_id", orderId)
                    .build();

            Request request = new Request.Builder()
                    .url(config.checkStatusUrl)
                    .post(requestBody)
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return false;
                }

                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Order Status Response (" + config.name + "): " + responseBody);

                JSONObject jsonResponse = new JSONObject(responseBody);

                // A false or missing top-level status is treated like a pending order and falls
                // through to return false.
                if (jsonResponse.optBoolean("status", false)) {
                    JSONObject result = jsonResponse.optJSONObject("result");
                    if (result == null) {
                        Log.e(TAG, "Result object missing");
                        return false;
                    }

                    String txnStatus = result.optString("txnStatus", "");
                    Log.d(TAG, "Gateway txnStatus = " + txnStatus +
                            " | orderId = " + orderId +
                            " | amount = " + amount);

                    if ("SUCCESS".equalsIgnoreCase(txnStatus)) {
                        notifyOwnWebhook(orderId);
                        handlePaymentStatus("COMPLETED", orderId, amount);
                        return true;
                    } else if ("FAILURE".equalsIgnoreCase(txnStatus) || "FAILED".equalsIgnoreCase(txnStatus)) {
                        notifyOwnWebhook(orderId);
                        handlePaymentStatus("FAILED", orderId, amount);
                        return true;
                    } else {
                        Log.d(TAG, "Payment still pending: " + orderId + " (" + txnStatus + ")");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Polling error: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Blocks the polling thread until the webhook replies. The HTTP code is only logged, and any
     * exception is logged without changing the payment outcome the caller reports.
     */
    private void notifyOwnWebhook(String orderId) {
        try {
            RequestBody requestBody = new FormBody.Builder()
                    .add("order_id", orderId)
                    .build();
            Request request = new Request.Builder()
                    .url(OWN_WEBHOOK_URL)
                    .post(requestBody)
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Own webhook notified for orderId=" + orderId + " | HTTP " + response.code() + " | " + body);
            }
        } catch (Exception e) {
            Log.e(TAG, "CRITICAL: Own webhook notify FAILED for orderId=" + orderId + " -> " + e.getMessage(), e);
        }
    }

    /**
     * Runs on the UI thread. Any status other than COMPLETED takes the failure path, and the lock
     * is released after either toast.
     */
    private void handlePaymentStatus(String status, String orderId, int amount) {
        runOnUiThread(() -> {
            if (status.equalsIgnoreCase("COMPLETED")) {
                handlePaymentSuccess(amount, orderId);
            } else {
                handlePaymentFailure(amount, orderId);
            }
            releasePaymentLock();
        });
    }

    private void handlePaymentSuccess(int amount, String orderId) {
        showToast("Payment successful! Wallet update ho raha hai...");
    }

    private void handlePaymentFailure(int amount, String orderId) {
        showToast("Payment failed or cancelled.");
    }

    /**
     * The work is posted with runOnUiThread, so OkHttp and poller threads can call this too. On
     * the UI thread, the post runs straight away.
     */
    private void releasePaymentLock() {
        runOnUiThread(() -> {
            isPaymentInProgress = false;
            setPaymentButtonsEnabled(true);
        });
    }

    /**
     * Status "0" sends a POST to insert-deposit with the member, amount, method and order id. Any
     * other status sends a PUT to update-deposit-status with only the order id and status. The int
     * amount is widened to double, and the reply is only logged.
     */
    private void postDepositDetails(double amount, String status, String orderId) {
        String url = getResources().getString(R.string.api) + (status.equals("0") ? "insert-deposit" : "update-deposit-status");

        try {
            JSONObject jsonBody = new JSONObject();
            if (status.equals("0")) {
                jsonBody.put("member_id", user.getMemberid());
                jsonBody.put("deposit_amount", amount);
                jsonBody.put("deposit_status", status);
                jsonBody.put("deposit_by", "Accept Upi");
                jsonBody.put("bank_transection_no", orderId);
                jsonBody.put("entry_from", "1");
            } else {
                jsonBody.put("order_id", orderId);
                jsonBody.put("deposit_status", status);
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    status.equals("0") ? com.android.volley.Request.Method.POST : com.android.volley.Request.Method.PUT,
                    url,
                    jsonBody,
                    response -> Log.d(TAG, "postDepositDetails SUCCESS (status=" + status + ", orderId=" + orderId + "): " + response),
                    error -> Log.e(TAG, "postDepositDetails FAILED (status=" + status + ", orderId=" + orderId + "): " +
                            (error.networkResponse != null ? new String(error.networkResponse.data) : error.getMessage()))
            );
            mQueue.add(request);
        } catch (Exception e) {
            // JSON build errors are only printed, and no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * Stores min_addmoney from the response. If the key is missing, getString throws, the
     * exception is ignored and minAmount keeps its earlier value, which starts as null.
     */
    private void fetchMinAddMoney() {
        String url = getResources().getString(R.string.api) + "min-addmoney";
        mQueue.add(new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        minAmount = response.getString("min_addmoney");
                    } catch (Exception e) { /* ignore */ }
                },
                error -> Log.e(TAG, "Min amount fetch failed")
        ));
    }

    /**
     * Lets background threads show a toast. showToast itself is called directly only from
     * UI-thread code.
     */
    private void handlePaymentError(String errorMessage) {
        runOnUiThread(() -> showToast(errorMessage));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void navigateToWallet() {
        Intent intent = new Intent(AddMoneyActivity.this, MyWalletActivity.class);
        startActivity(intent);
        // Closes this screen so that Back from the wallet does not return here.
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poller at its next loop check, which can be up to one sleep plus one status
        // request later. A request already in flight is not cancelled.
        isPollingActive = false;
    }
}
