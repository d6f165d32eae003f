package lib.app.core.base.common.json;

import org.json.JSONObject;

/**
 * A JSON object; a missing member reads as "", an empty object or false.
 */
public class JsonObject {
    private final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * A missing member gives "" instead of throwing.
     */
    public String getString(String name) {
        return json.optString(name, "");
    }

    /**
     * Never null: a missing or non-object member gives an empty object.
     */
    public JsonObject getObject(String name) {
        JSONObject object = json.optJSONObject(name);
        return new JsonObject(object == null ? new JSONObject() : object);
    }

    /**
     * A missing member reads as false.
     */
    public boolean getBoolean(String name) {
        return json.optBoolean(name, false);
    }
}
