package im.getsocial.sdk.UI.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the numbers of unread notifications and unread conversations. Each change of either
 * number tells every listener both numbers, on the thread that made the change.
 */
public class NotificationCenter {

    public interface OnNumbersChangedListener {
        void onNumbersChanged(int numberOfUnreadNotifications, int numberOfUnreadConversations);
    }

    private static NotificationCenter instance;

    private final List<OnNumbersChangedListener> listeners = new CopyOnWriteArrayList<>();
    private int numberOfUnreadNotifications;
    private int numberOfUnreadConversations;

    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }

    public void addOnNumbersChangedListener(OnNumbersChangedListener listener) {
        listeners.add(listener);
    }

    public synchronized void setNumberOfUnreadNotifications(int number) {
        set(number, numberOfUnreadConversations);
    }

    public synchronized void setNumberOfUnreadConversations(int number) {
        set(numberOfUnreadNotifications, number);
    }

    public synchronized void changeNumberOfUnreadNotifications(int delta) {
        set(numberOfUnreadNotifications + delta, numberOfUnreadConversations);
    }

    /**
     * Setting the numbers they already have is no change and tells nobody.
     */
    private void set(int notifications, int conversations) {
        if (notifications != numberOfUnreadNotifications || conversations != numberOfUnreadConversations) {
            numberOfUnreadNotifications = notifications;
            numberOfUnreadConversations = conversations;
            for (OnNumbersChangedListener listener : listeners) {
                listener.onNumbersChanged(notifications, conversations);
            }
        }
    }
}
