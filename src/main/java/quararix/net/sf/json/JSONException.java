package quararix.net.sf.json;

/**
 * A JSON text or object that could not be read or written; the cause is the library's error.
 */
public class JSONException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        // Takes the library's message, so callers see it without unwrapping the cause.
        super(cause.getMessage(), cause);
    }
}
