/*
 * Signs the current session's user into QuickBlox and stores the resulting user and its id on the
 * QuickBlox singleton. If sign-in fails, the same callback makes one sign-up-then-sign-in attempt.
 * The login is the session guid. The password is getTerribleHackForQuickBlox() when that is
 * non-null, and the session secret otherwise. Completion is reported only from the callback,
 * through success or failure.
 */
package im.getsocial.sdk.quickblox;

import com.quickblox.core.QBCallback;
import com.quickblox.core.result.Result;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;
import com.quickblox.module.users.result.QBUserResult;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.util.Blocker;
import im.getsocial.sdk.util.Log;

public class SignInQuickBloxUser extends Blocker.BlockerRunnable {

    @Override
    public void run() {
        Session.Entity getSocialSessionUser = QuickBlox.getInstance().getSocialSessionUser;
        Entity getSocialUserResource = QuickBlox.getInstance().getSocialUser;

        final QBUser quickBloxUser = new QBUser(
                getSocialSessionUser.getGuid(),
                getSocialSessionUser.getTerribleHackForQuickBlox() == null ?
                        getSocialSessionUser.getSecret() :
                        getSocialSessionUser.getTerribleHackForQuickBlox()
        );
        // The full name is the GetSocial user's display name, so it goes out with both the sign-in
        // and any sign-up retry.
        quickBloxUser.setFullName(getSocialUserResource.getEntityBasic().getDisplayName());

        QBUsers.signIn(quickBloxUser, new QBCallback() {

            // Marks that the sign-up retry has started. It limits the callback to one retry and
            // picks the success message.
            private boolean signUpSignIn = false;

            @Override
            public void onComplete(Result result, Object arg1) {
                // The two-argument variant forwards to the one-argument handler, so both paths
                // share one piece of logic.
                Log.w(logTag, "Wrong QBCallback onComplete called, calling through");
                onComplete(result);
            }

            @Override
            public void onComplete(Result result) {
                try {
                    if (result.isSuccess()) {
                        // The cast expects a successful result to be a QBUserResult. Any exception
                        // here, including a failed cast, goes to failure at the catch below.
                        quickBloxUser.setId(((QBUserResult) result).getUser().getId());
                        QuickBlox.getInstance().quickBloxUser = quickBloxUser;
                        // The id is stored as a string, for example 42 becomes "42".
                        // UpdateConversation compares it against participant id strings.
                        QuickBlox.getInstance().quickBloxId = String.valueOf(quickBloxUser.getId());

                        success((signUpSignIn ? "User signed up, user signed in" : "User signed in") + ", QuickBlox id received: " + quickBloxUser.getId());
                    } else if (!signUpSignIn) {
                        signUpSignIn = true;
                        // This callback is reused, so the retry's result comes back here with the
                        // flag set. A second failure then reaches the final branch instead of
                        // looping.
                        QBUsers.signUpSignInTask(quickBloxUser, this);
                    } else {
                        failure("Could not sign up nor sign in the user");
                    }
                } catch (Exception e) {
                    failure(e);
                }
            }
        });
    }
}
