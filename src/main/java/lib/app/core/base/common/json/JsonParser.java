package lib.app.core.base.common.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Text that is no JSON object gives an empty object.
     */
    public JsonObject parse(String text) {
        // Malformed text never throws here; callers get an empty object.
        try {
            return new JsonObject(new JSONObject(text));
        } catch (JSONException e) {
            return new JsonObject(new JSONObject());
        }
    }
}
