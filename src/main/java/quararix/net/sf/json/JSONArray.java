package quararix.net.sf.json;

/**
 * A JSON array; the work is handed on to json-lib. Its elements are json-lib's values.
 */
public class JSONArray {
    /**
     * Package-private, so that JSONObject.put can hand the inner array to json-lib.
     */
    final net.sf.json.JSONArray array;

    private JSONArray(net.sf.json.JSONArray array) {
        this.array = array;
    }

    /** Parses a JSON array text. */
    public JSONArray(String json) {
        // Parse errors come out as this package's JSONException.
        this(parse(json));
    }

    /** A JSON array of a collection, an array or a JSON array text. */
    public static JSONArray fromObject(Object obj) {
        return new JSONArray(parse(obj));
    }

    private static net.sf.json.JSONArray parse(Object obj) {
        try {
            return net.sf.json.JSONArray.fromObject(obj);
        } catch (net.sf.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return array.size();
    }

    public Object get(int index) {
        // Returns json-lib's own values, never this package's wrappers.
        return array.get(index);
    }

    public String toString() {
        return array.toString();
    }
}
