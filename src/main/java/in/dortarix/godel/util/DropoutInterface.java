package in.dortarix.godel.util;

import org.json.JSONObject;

/** Receives DortarixDropoutAnalyser's account of where the user left the payment page. */
public interface DropoutInterface {
    void dropResult(JSONObject eventJson);
}
