package im.getsocial.sdk.resource;

/**
 * A resource could not be built from its JSON. Checked, and deliberately not a JSONException, so
 * callers can catch both apart.
 */
public class ParsingException extends Exception {
    public ParsingException(Throwable cause) {
        super(cause);
    }

    public ParsingException(String message) {
        super(message);
    }
}
