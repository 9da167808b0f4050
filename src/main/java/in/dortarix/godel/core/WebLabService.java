package in.dortarix.godel.core;

import org.json.JSONObject;

/** Feature switches of the browser: the "weblab" object of the settings. */
public class WebLabService {

    private static WebLabService instance;

    public static synchronized WebLabService getInstance() {
        if (instance == null) {
            instance = new WebLabService();
        }
        return instance;
    }

    /** The weblab rules of config, or null when it has none. */
    public JSONObject getWebLabRules(ConfigService config) {
        return config.getJSONObject("weblab");
    }

    public boolean isEnabled(String key) {
        JSONObject rules = getWebLabRules(ConfigService.getInstance());
        return rules != null && rules.optBoolean(key, false);
    }
}
