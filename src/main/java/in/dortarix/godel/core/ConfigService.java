package in.dortarix.godel.core;

import in.dortarix.godel.util.DortarixLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browser's settings, read once from the class-path file godel_config.json beside this class:
 * log filtering ("logging"), log posting, WebLab rules, browser switches, alerts to suppress and the
 * logs server.
 */
public class ConfigService {

    private static final String TAG = "in.dortarix.godel.core.ConfigService";
    private static final String CONFIG_FILE = "godel_config.json";
    private static ConfigService instance;

    private final JSONObject config;

    private ConfigService(JSONObject config) {
        this.config = config;
    }

    public static synchronized ConfigService getInstance() {
        if (instance == null) {
            instance = new ConfigService(load());
        }
        return instance;
    }

    private static JSONObject load() {
        try (InputStream in = ConfigService.class.getResourceAsStream(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            DortarixLogger.logException(TAG, "Could not read " + CONFIG_FILE, e);
            return new JSONObject();
        }
    }

    /** The settings object under key, or null when there is none. */
    public JSONObject getJSONObject(String key) {
        return config.optJSONObject(key);
    }

    public int getCurrentLogLevel() {
        JSONObject logging = getJSONObject("logging");
        return logging == null ? 0 : logging.optInt("log_level", 0);
    }

    public JSONArray getBlackListedLogs() {
        return getLogList("blacklisted_logs");
    }

    public JSONArray getWhiteListedLogs() {
        return getLogList("whitelisted_logs");
    }

    private JSONArray getLogList(String key) {
        JSONObject logging = getJSONObject("logging");
        JSONArray list = logging == null ? null : logging.optJSONArray(key);
        return list == null ? new JSONArray() : list;
    }

    /**
     * True when an entry of browser.suppressed_js_alerts has a "url" pattern found in url and a
     * "message" pattern found in message; a missing pattern matches anything.
     */
    public boolean shouldSuppressJsAlert(String url, String message) {
        JSONObject browser = getJSONObject("browser");
        JSONArray alerts = browser == null ? null : browser.optJSONArray("suppressed_js_alerts");
        if (alerts == null) {
            return false;
        }
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert != null && matches(alert.optString("url", ""), url)
                    && matches(alert.optString("message", ""), message)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(String pattern, String text) {
        return Pattern.compile(pattern).matcher(text == null ? "" : text).find();
    }
}
