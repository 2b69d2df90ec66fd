package quararix.net.sf.json;

/**
 * A JSON object; the work is handed on to json-lib.
 */
public class JSONObject {
    final net.sf.json.JSONObject object;

    public JSONObject() {
        this(new net.sf.json.JSONObject());
    }

    private JSONObject(net.sf.json.JSONObject object) {
        this.object = object;
    }

    /** A JSON object of a bean, a map or a JSON object text. */
    public static JSONObject fromObject(Object obj) {
        try {
            return new JSONObject(net.sf.json.JSONObject.fromObject(obj));
        } catch (net.sf.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** Sets a value; a null value removes the key. */
    public JSONObject put(String key, Object value) {
        // The wrappers are unwrapped, so json-lib stores its own types rather than this package's
        // classes.
        if (value instanceof JSONObject)
            value = ((JSONObject) value).object;
        else if (value instanceof JSONArray)
            value = ((JSONArray) value).array;
        // json-lib's element drops the key when the value is null.
        object.element(key, value);
        return this;
    }

    public String toString() {
        return object.toString();
    }
}
