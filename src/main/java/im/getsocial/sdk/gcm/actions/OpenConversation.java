/*
 * Opens a chat conversation in response to a notification action once a user is authenticated. The
 * single argument is the conversation id. perform waits for an authenticated user and compares the
 * session user's guid with the notification's target user. On a match it opens the chat view with
 * that conversation; otherwise the notification is logged and dropped.
 */
package im.getsocial.sdk.gcm.actions;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.gcm.NotificationAction;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.Log;

import java.util.HashMap;
import java.util.Map;

public class OpenConversation extends NotificationAction {
    public OpenConversation(String userGuid, String... args) throws IllegalArgumentException {
        super(userGuid, args);
    }

    /**
     * The field has no initializer, so a value assigned to it while the superclass constructor
     * runs is not overwritten afterwards.
     */
    private String conversationGuid;
    @Override
    protected void readArgs(String... args) throws IllegalArgumentException {
        // Zero or several arguments are rejected alike; only exactly one sets conversationGuid.
        if (args.length != 1) throw new IllegalArgumentException("Conversation Guid expected.");
        conversationGuid = args[0];
    }

    @Override
    public void perform() {
        Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
            @Override
            public void onAuthenticatedUser() {
                // The guid comparison ignores case, so "ABC" and "abc" count as the same user.
                if (Session.getInstance().get(Session.Entity.Type.USER).getGuid().equalsIgnoreCase(userGuid)) {
                    Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback(){
                        public void onAuthenticatedUser() {
                            // The chat view receives the id under the key "conversationId" in a
                            // one-entry map.
                            Map<String, String> properties = new HashMap<String, String>(1);
                            properties.put("conversationId", conversationGuid);
                            GetSocial.getInstance().open(GetSocial.VIEW_CHAT, properties);
                        }
                    });
                } else Log.d(TAG, "User mismatch, notification object ignored.");
            }
        });
    }

}
