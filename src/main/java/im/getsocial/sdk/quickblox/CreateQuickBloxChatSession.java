/*
 * Logs the shared QuickBlox user into the QuickBlox chat service and ends the blocker job from the
 * login callback. A successful login reports success, and a login error reports failure with the
 * service's error text appended.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.module.chat.QBChatService;
import com.quickblox.module.chat.listeners.SessionCallback;

import im.getsocial.sdk.util.Blocker;

public class CreateQuickBloxChatSession extends Blocker.BlockerRunnable {

    @Override
    public void run() {
        QBChatService.getInstance().loginWithUser(QuickBlox.getInstance().quickBloxUser, new SessionCallback() {
            @Override
            public void onLoginSuccess() {
                success("QuickBlox chat session, onLoginSuccess");
            }

            @Override
            public void onLoginError(final String errorMessage) {
                failure("QuickBlox chat session, onLoginError, "+ errorMessage);
            }
        });
    }

}
