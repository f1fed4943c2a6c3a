/*
 * Shows the notifications in a ListView fed by a ResourceFactory that is shared with the adapter.
 * A single GetNotifications request is sent at construction while loading is shown. On success the
 * results are appended, the unread ones are counted and the count is pushed to the
 * NotificationCenter, and the list is refreshed. On failure only the loading state is cleared.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.GetNotifications;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Notification;
import im.getsocial.sdk.strings.Localisation;

/**
 * The signed-in user's notifications, newest first. Loading them sets the unread total of the
 * NotificationCenter; the adapter moves it on from there as rows are read.
 */
public class Notifications extends ContentView {

    /**
     * Shared with the adapter, so appending to it is what the list shows after
     * notifyDataSetChanged.
     */
    private ResourceFactory<Notification> notifications = new ResourceFactory<Notification>(Notification.class);

    public Notifications(Context context) {
        super(context);

        setTitle(Localisation.getStrings().NotificationsTitle);

        final NotificationAdapter adapter = new NotificationAdapter(context, notifications);
        ListView listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        addStaticView(listView);

        setLoading(true);
        GetNotifications getNotifications = new GetNotifications();
        getNotifications.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                notifications.append(((GetNotifications) operation).notifications);
                // The count covers the whole factory after the append, not just this batch.
                // Example: 5 notifications, 2 of them read, set the total to 3.
                int unread = 0;
                for (Notification notification : notifications) {
                    if (!notification.getNotificationBasic().isRead()) {
                        unread++;
                    }
                }
                NotificationCenter.getInstance().setNumberOfUnreadNotifications(unread);
                adapter.notifyDataSetChanged();
                setLoading(false);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // There is no retry here, and the list stays empty.
                setLoading(false);
            }
        });
        operationHandler.sendOperation(getNotifications);
    }
}
