/*
 * STAND-IN: one small HTTP server on this machine (127.0.0.1:8765) for the servers that can't be had
 * here. It replaces the app's server API (min-addmoney, payment-config, insert-deposit), the payment
 * gateway in both kinds that AddMoneyActivity speaks (form fields, or the JSON "zapupi" kind), the
 * gateway's payment page, and the payment browser's logs server. It keeps what it is given in
 * memory and answers from it.
 *
 * Start: java stubs/StubServer.java   (settings: -Dstub.gateway=form|zapupi, -Dstub.min=10)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class StubServer {

    public static final int PORT = 8765;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    /** The token that payment-config hands out and the gateway asks for. */
    public static final String TOKEN = "stub-gateway-token";
    /** Which gateway kind payment-config names: "form" or "zapupi". */
    public static volatile String gatewayKind = System.getProperty("stub.gateway", "form");
    /** The minimum top-up that min-addmoney answers; null answers none, as before the server has one. */
    public static volatile Integer minAddMoney = Integer.getInteger("stub.min", 10);
    /** Deposits kept by insert-deposit, by their bank_transection_no (the order id). */
    public static final Map<String, String> deposits = new ConcurrentHashMap<>();
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Every request it got, as "METHOD /path". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every record body the logs server got, decrypted and unzipped. */
    public static final List<String> logPosts = new CopyOnWriteArrayList<>();

    /** The logs server's private key; its public half is logs_server.public_key in the app's settings. */
    private static final String LOGS_PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCtta5qt8DjR8zIL+ZmKisEYKq48F74VnR4KXOKihWk103r+PVDkSkKNFmey3l0dz3mVGaCVr5zANbVC2L9RfagN+DszkruN2Rn447UShdFZXIcUEqD/w3E+2wKj/cOae3perVaXrjk+gLaHSs+NnNCtsGBBsflWQeZLQE64EUBDheh77dbxJCXq0M0kySqWbLrTuvjlxAKbMfziEAtqgLSN1m0tjHl/LzFnBGhL9eQ0vpGat7zvDhprc4CerGehxYK5UU0yEtMjmCX9Md9kAiURLo+HkKWkNrNdNJdWqMONg6oBHAnqAvzEm5150rddAfuNuBCNI7g+SoGkfQbvoo5AgMBAAECggEAFcytkU3zInKxw9OjDeIv2NJKyn+7411yK1xEWDgBBFlSuZDaMrsGU/YC4zc0zEVkmsGvxZ6eMu+BhmXx68f6bdvlWcJ/y8peytzXYVPU/MwA2IXI/CynbTeCNQchIYlwpnLUTH2DpZSsg/PSJ/IMX+xwd0FDF8im9/WaaGmZr0qA21xCsuk6e2wDEwj8kH4ocBNMg0E9Imfm0a1UD5A3qphiR0KBRfm1itUkMfu36aM+umKabSzEo482cGSZZbWyds+Gf+FMulPeANog0LQ1Hnyko87t5+oSDCp57WtUaZ0qTaJFzBT3E1RmJUPoMyL9x3u7PPAM+QzFT3x9HITm8wKBgQDkR9331UEmX16DsQrYywceuoBolg6hP5VcxEzhF3VwQqxUq7JrzJ7avIw84b5FNSUdTMpsi0RdyBfuoG+0kDPHuZ/mQ9yVYkEq+7MOXDScNS40L/A2ngeoadyIEYa63rrgS5/PpmmQ2rYhwJzgXk9KG5vVRo5Skr4x7J3Uj8NACwKBgQDCzXebmaCVczD7vfxxHal8ewU/AnapudRocWMA7rJ42yXU0NaPwLgOT8KPAUdmBdvDbocRsHkqyY5260tJbkkXTRW03mgestzBLMHpmXk/fxvnk4YQ3NGJOYLXVWwa9F6YDqb5q9kcychPNW/Yws5+F4jzlg8ag76rdbyDPqm1SwKBgE2DLZaSfb220lPrEKDOR4uijil1EmCkQ2YtbWFc4s6MhRF2/21lHGdvcDrX+BBt3D1XrsAuhbdGUwH+zg9Ei6B8ohPA5SyAIVqj/oeYvXBxClBEGs+g1z7TO0Okl9fp+xBf/VK30c6SxRcu3NW+kDO8riw7+eWF2DkBfBIKAqVDAoGBAI0Zop80Qdq+myZdULLmV1NxEDW5pRX/Ilmcd6e/PcrIgbiKpD9vymGjaDuJI5xEdhAyyOcJOlrBr813VQsVNSAJl8Vwq15BFCFgN/zqS6awfRfaBWvFZojM/XbXyvwjMTlWs5942EQ/7DVjcWZChKtUhMBbWwlLkBpFp4wxIV/NAoGASpC9A81RgZM0a93TKUHyTLyzlozCBQYGuit6FmqJD9YHF2VOLpg919vjpx+Yt9sx9a+8O88icq0Tzztauhbp8xOYqGSzDsjuzdVP4ONo59rlKfN7+8Vm6nj8p/FBoAalxoz6pStF4ais7hbT0dv1F9lESKQeM/Fk0yHXc84t5/c=";

    private static HttpServer server;

    public static class Order {
        final String id;
        final String amount;
        final String successUrl;
        final String failedUrl;
        /** PENDING, PAID or CANCELLED. */
        public volatile String status = "PENDING";

        Order(String id, String amount, String successUrl, String failedUrl) {
            this.id = id;
            this.amount = amount;
            this.successUrl = successUrl;
            this.failedUrl = failedUrl;
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server on " + BASE + " (gateway kind: " + gatewayKind + ", minimum: " + minAddMoney + ")");
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path);
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + path);
        if (path.equals("/api/min-addmoney")) {
            sendJson(exchange, minAddMoney == null ? "{}" : "{\"min_addmoney\":\"" + minAddMoney + "\"}");
        } else if (path.equals("/api/payment-config")) {
            boolean zap = "zapupi".equals(gatewayKind);
            String gateway = BASE + (zap ? "/zapupi/" : "/gateway/");
            sendJson(exchange, "{\"gateway_name\":" + quote(zap ? "ZapUPI" : "UPI Gateway")
                    + ",\"provider_type\":" + quote(zap ? "zapupi" : "form")
                    + ",\"api_token\":" + quote(TOKEN)
                    + ",\"create_order_url\":" + quote(gateway + "create-order")
                    + ",\"check_status_url\":" + quote(gateway + "order-status")
                    + ",\"callback_url\":" + quote(BASE + "/payment-callback") + "}");
        } else if (path.equals("/api/insert-deposit")) {
            String orderId = jsonField(text, "bank_transection_no");
            if (orderId == null) {
                send(exchange, 400, "application/json", "{\"status\":false,\"message\":\"bank_transection_no missing\"}");
                return;
            }
            deposits.put(orderId, text);
            System.out.println("[stub] deposit kept: " + text);
            sendJson(exchange, "{\"status\":true,\"message\":\"Deposit added\"}");
        } else if (path.equals("/gateway/create-order")) {
            Map<String, String> form = parseForm(text);
            String id = form.get("order_id");
            if (!TOKEN.equals(form.get("user_token")) || id == null || orders.containsKey(id)) {
                sendJson(exchange, "{\"status\":false,\"message\":\"Invalid token or order id\"}");
                return;
            }
            orders.put(id, new Order(id, form.get("amount"), form.get("redirect_url"), form.get("redirect_url")));
            sendJson(exchange, "{\"status\":true,\"message\":\"Order Created\",\"result\":{\"orderId\":" + quote(id)
                    + ",\"payment_url\":" + quote(BASE + "/pay/" + id) + "}}");
        } else if (path.equals("/gateway/order-status")) {
            Map<String, String> form = parseForm(text);
            Order order = orders.get(String.valueOf(form.get("order_id")));
            if (!TOKEN.equals(form.get("user_token")) || order == null) {
                sendJson(exchange, "{\"status\":false,\"message\":\"Order not found\"}");
                return;
            }
            String txnStatus = order.status.equals("PAID") ? "SUCCESS" : order.status.equals("CANCELLED") ? "FAILURE" : "PENDING";
            sendJson(exchange, "{\"status\":true,\"result\":{\"orderId\":" + quote(order.id) + ",\"amount\":"
                    + quote(order.amount) + ",\"txnStatus\":" + quote(txnStatus) + "}}");
        } else if (path.equals("/zapupi/create-order")) {
            String id = jsonField(text, "order_id");
            if (!TOKEN.equals(jsonField(text, "zap_key")) || id == null || orders.containsKey(id)) {
                sendJson(exchange, "{\"status\":\"error\",\"message\":\"Invalid key or order id\"}");
                return;
            }
            orders.put(id, new Order(id, jsonField(text, "amount"), jsonField(text, "success_url"), jsonField(text, "failed_url")));
            sendJson(exchange, "{\"status\":\"success\",\"order_id\":" + quote(id) + ",\"payment_url\":" + quote(BASE + "/pay/" + id) + "}");
        } else if (path.equals("/zapupi/order-status")) {
            Order order = orders.get(String.valueOf(jsonField(text, "order_id")));
            if (!TOKEN.equals(jsonField(text, "zap_key")) || order == null) {
                sendJson(exchange, "{\"status\":\"error\",\"message\":\"Order not found\"}");
                return;
            }
            String status = order.status.equals("PAID") ? "Success" : order.status.equals("CANCELLED") ? "Failed" : "Pending";
            sendJson(exchange, "{\"status\":\"success\",\"data\":{\"order_id\":" + quote(order.id) + ",\"amount\":"
                    + quote(order.amount) + ",\"status\":" + quote(status) + "}}");
        } else if (path.startsWith("/pay/")) {
            payPage(exchange, path.substring("/pay/".length()).split("/"));
        } else if (path.equals("/payment-callback")) {
            send(exchange, 200, "text/html", "<html><body><p>Payment finished. Back to the app.</p></body></html>");
        } else if (path.equals("/logs") && exchange.getRequestMethod().equals("POST")) {
            String records = decryptLogs(exchange.getRequestHeaders().getFirst("X-Session-Key"), body);
            logPosts.add(records);
            System.out.println("[stub] logs (" + exchange.getRequestHeaders().getFirst("X-Version") + "): " + records);
            sendJson(exchange, "{\"status\":\"ok\"}");
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    /** /pay/{id} shows the order with a pay and a cancel link; those set its status and go on to the redirect URL. */
    private static void payPage(HttpExchange exchange, String[] parts) throws IOException {
        Order order = orders.get(parts[0]);
        if (order == null) {
            send(exchange, 404, "text/plain", "No such order");
        } else if (parts.length == 1) {
            send(exchange, 200, "text/html", "<html><body><h3>Order " + order.id + ": Rs. " + order.amount + "</h3>"
                    + "<a id=\"pay\" href=\"/pay/" + order.id + "/pay\">Pay</a> "
                    + "<a id=\"cancel\" href=\"/pay/" + order.id + "/cancel\">Cancel</a></body></html>");
        } else {
            boolean paid = parts[1].equals("pay");
            order.status = paid ? "PAID" : "CANCELLED";
            exchange.getResponseHeaders().set("Location", paid ? order.successUrl : order.failedUrl);
            send(exchange, 302, "text/plain", order.status);
        }
    }

    /** Unwraps the session key with the private key, decrypts the body (12-byte IV, AES-GCM) and unzips it. */
    private static String decryptLogs(String wrappedKey, byte[] body) throws Exception {
        Key privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(LOGS_PRIVATE_KEY)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.UNWRAP_MODE, privateKey);
        Key sessionKey = rsa.unwrap(Base64.getDecoder().decode(wrappedKey), "AES", Cipher.SECRET_KEY);
        ByteBuffer buffer = ByteBuffer.wrap(body);
        byte[] iv = new byte[12];
        buffer.get(iv);
        byte[] encrypted = new byte[buffer.remaining()];
        buffer.get(encrypted);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, sessionKey, new GCMParameterSpec(128, iv));
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(aes.doFinal(encrypted)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The value of key in a flat JSON object: a string (unescaped) or a bare number / literal; null when absent. */
    private static String jsonField(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        if (!m.find()) {
            return null;
        }
        if (m.group(2) != null) {
            return m.group(2);
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e;
            escape.appendReplacement(value, Matcher.quoteReplacement(c));
        }
        escape.appendTail(value);
        return value.toString();
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json", json);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
