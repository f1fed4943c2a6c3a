/*
 * Keeps one listener list per event type in an EnumMap guarded by the Bus monitor. Adding,
 * removing and snapshotting take that lock, while delivery runs outside it on a copy. Listeners
 * may therefore subscribe or unsubscribe during an event, and a slow listener does not block
 * registration.
 */
package im.getsocial.sdk.events;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers each fired event to the listeners subscribed to its type, on the firing thread.
 * Listeners that touch views post to the UI thread themselves.
 */
public class Bus {
    public interface Listener {
        void onEvent(Event event);
    }

    private static Bus singleton;
    private final Map<Event.Type, List<Listener>> listeners = new EnumMap<Event.Type, List<Listener>>(Event.Type.class);

    public static synchronized Bus getInstance() {
        if (singleton == null) {
            singleton = new Bus();
        }
        return singleton;
    }

    public synchronized void addListener(Event.Type type, Listener listener) {
        List<Listener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<Listener>();
            listeners.put(type, list);
        }
        // Duplicates are kept, so a listener added twice is called twice per event, and
        // removeListener takes out one occurrence per call.
        list.add(listener);
    }

    public synchronized void removeListener(Event.Type type, Listener listener) {
        List<Listener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void fireEvent(Event.Type type) {
        fireEvent(type, null);
    }

    public void fireEvent(Event.Type type, Object data) {
        List<Listener> copy;
        synchronized (this) {
            List<Listener> list = listeners.get(type);
            // Because of the snapshot, a listener removed during delivery still gets this event,
            // and one added during delivery does not.
            copy = list == null ? new ArrayList<Listener>() : new ArrayList<Listener>(list);
        }
        Event event = new Event(type, data);
        for (Listener listener : copy) {
            listener.onEvent(event);
        }
    }
}
