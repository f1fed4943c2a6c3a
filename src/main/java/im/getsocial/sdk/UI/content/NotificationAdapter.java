/*
 * Feeds a list view with one row per notification, drawing each as a notification component whose
 * text, icon, avatar, relative time and background come from the notification's type and read
 * state. Tapping an unread row first marks it read locally, by lowering the shared unread counter
 * and redrawing the list, and then sends a ToggleRead request whose failure undoes the change.
 * After that the tap opens a content view. For a follow it opens a chat, but only if the profile
 * intent handler allows it, and for any other type it opens the activity the notification refers
 * to.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.ToggleRead;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Notification;
import im.getsocial.sdk.resources.NotificationBasic;
import im.getsocial.sdk.resources.UserForLists;
import im.getsocial.sdk.strings.Localisation;

public class NotificationAdapter extends BaseAdapter {
    /**
     * Loaded once when the class is initialised and shared by every adapter; like_comment rows
     * reuse likeIcon below.
     */
    private static final Bitmap commentIcon = GetSocial.getInstance().getConfiguration().getBitmap("notificationIconComment");
    private static final Bitmap likeIcon = GetSocial.getInstance().getConfiguration().getBitmap("notificationIconLike");
    private static final Bitmap followIcon = GetSocial.getInstance().getConfiguration().getBitmap("notificationIconFollow");

    private Context context;
    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    private ResourceFactory<Notification> notifications;

    public NotificationAdapter(Context context, ResourceFactory<Notification> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Notification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {
        im.getsocial.sdk.UI.components.Notification notification;
        // This adapter only ever creates this component, so a recycled view passed back in is one
        // of them and the cast holds; its avatar, time, colour and click listener are set again
        // below.
        if (view == null) {
            notification = new im.getsocial.sdk.UI.components.Notification(context);
        } else {
            notification = (im.getsocial.sdk.UI.components.Notification)view;
        }

        final Notification item = notifications.get(position);
        final NotificationBasic notificationBasic = item.getNotificationBasic();
        final String notificationType = notificationBasic.getType();
        final UserForLists origin = item.getOrigin();
        final String originName = origin.getUser().getDisplayName();

        // Types other than these four set neither text nor icon on the component.
        if (notificationType.contentEquals("comment")) {
            notification.setText(Localisation.getStrings().NotificationCommentedOnActivity, originName);
            notification.setIcon(commentIcon);
        } else if (notificationType.contentEquals("like")) {
            notification.setText(Localisation.getStrings().NotificationLikedActivity, originName);
            notification.setIcon(likeIcon);
        } else if (notificationType.contentEquals("like_comment")) {
            notification.setText(Localisation.getStrings().NotificationLikedComment, originName);
            notification.setIcon(likeIcon);
        } else if (notificationType.contentEquals("follow")) {
            notification.setText(Localisation.getStrings().NotificationFollowUser, originName);
            notification.setIcon(followIcon);
        }

        notification.setAvatar(context, origin);
        // Server dates are in seconds. Multiplying by 1000L gives milliseconds as a long, so a
        // date above 2,147,483 seconds cannot overflow int arithmetic.
        notification.setTime(Utilities.getRelativeTime(notificationBasic.getCreated_date() * 1000L, System.currentTimeMillis()));

        // The colour is picked on every render, so after a tap changes the status,
        // notifyDataSetChanged redraws the row with the other colour.
        notification.setBackgroundColor(item.getNotificationBasic().isRead() ? configuration.getColor("listItemRead") : configuration.getColor("listItemUnread"));

        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row that is already read sends no request and goes straight to opening its
                // content.
                if (notificationBasic.isRead() == false) {
                    // Inside this branch isRead() is false, so the unread count drops by one and
                    // the status becomes "1" before the server answers.
                    NotificationCenter.getInstance().changeNumberOfUnreadNotifications(notificationBasic.isRead() ? 1 : -1);
                    notificationBasic.setStatus(notificationBasic.isRead() ? "0" : "1" );

                    notifyDataSetChanged();

                    ToggleRead toggleRead = new ToggleRead();
                    toggleRead.id = notificationBasic.getGuid();
                    toggleRead.status = notificationBasic.getStatus();
                    toggleRead.setObserver(new OperationObserver(true) {
                        @Override
                        protected void onSuccess(OperationBase operation) {
                        }

                        @Override
                        protected void onFailure(OperationBase operation) {
                            // Runs the same toggle again against the status changed above; if that
                            // status now reads as read, this adds one back to the count and sets
                            // "0", which restores the row to how it was before the tap.
                            NotificationCenter.getInstance().changeNumberOfUnreadNotifications(notificationBasic.isRead() ? 1 : -1);
                            notificationBasic.setStatus(notificationBasic.isRead() ? "0" : "1" );

                            notifyDataSetChanged();
                        }
                    });

                    OperationHandler.getInstance().sendOperation(toggleRead);
                }

                ContentView view;

                // The subject is cast by type: a UserForLists for follow and an Activity for every
                // other type.
                if (notificationType.contentEquals("follow")) {
                    final String guid = ((UserForLists)item.getSubject()).getUser().getGuid();

                    view = new Chat(context, guid);

                    // When the handler returns false, nothing is shown and the Chat built above is
                    // dropped.
                    if (!GetSocial.getInstance().onOpenProfileIntent(guid)) {
                        return;
                    }
                } else {
                    view  = new Activity(context, (im.getsocial.sdk.resources.Activity) item.getSubject(), false);
                }

                GetSocial.getController().showContentView(view);
            }
        });


        return notification;
    }
}
