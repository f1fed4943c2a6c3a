package im.getsocial.sdk.events;

/**
 * Something that happened in the SDK, with optional data (e.g. a JSONObject or a String).
 */
public class Event {
    public enum Type {
        ACTIVITY_ON_RESUME, ACTIVITY_ON_PAUSE, SOCIAL_BAR_OPEN, SOCIAL_BAR_CLOSE, LOAD_MORE_COMMENTS, USER_EXTERNAL_ID_CHANGED
    }

    private final Type type;
    private final Object data;

    public Event(Type type, Object data) {
        this.type = type;
        this.data = data;
    }

    public Type getType() {
        return type;
    }

    /**
     * Null when the event carries no data.
     */
    public Object getData() {
        return data;
    }
}
