package com.quickblox.module.users;

import com.quickblox.core.QBCallback;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.internal.core.request.QBPagedRequestBuilder;
import com.quickblox.internal.module.users.query.QueryGetUsersByIDs;
import com.quickblox.internal.module.users.query.QueryGetUsersByLogins;
import com.quickblox.internal.module.users.query.QuerySignIn;
import com.quickblox.internal.module.users.query.QuerySignOut;
import com.quickblox.internal.module.users.query.QuerySignUp;
import com.quickblox.module.users.model.QBUser;

import java.util.Collection;

/**
 * User requests within the current session. Each calls back once on the request thread; the
 * callback may be null.
 */
public class QBUsers {

    /**
     * The result is a QBUserResult.
     */
    public static void signIn(QBUser user, QBCallback callback) {
        new QuerySignIn(user).performAsync(callback);
    }

    /**
     * Signs the user up, then in: the result is the sign-in's QBUserResult, or the sign-up's
     * failure.
     */
    public static void signUpSignInTask(final QBUser user, final QBCallback callback) {
        new QuerySignUp(user).performAsync(new QBCallbackImpl() {
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) {
                    signIn(user, callback);
                } else if (callback != null) {
                    callback.onComplete(result);
                }
            }
        });
    }

    public static void signOut(QBCallback callback) {
        new QuerySignOut().performAsync(callback);
    }

    /**
     * One page of the users with these logins; the result is a QBUserPagedResult.
     */
    public static void getUsersByLogins(Collection<String> logins, QBPagedRequestBuilder requestBuilder, QBCallback callback) {
        new QueryGetUsersByLogins(logins, requestBuilder).performAsync(callback);
    }

    /**
     * One page of the users with these ids; the result is a QBUserPagedResult.
     */
    public static void getUsersByIDs(Collection<Integer> ids, QBPagedRequestBuilder requestBuilder, QBCallback callback) {
        new QueryGetUsersByIDs(ids, requestBuilder).performAsync(callback);
    }
}
