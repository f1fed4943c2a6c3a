package com.quickblox.module.auth;

import com.quickblox.core.QBCallback;
import com.quickblox.internal.module.auth.query.QueryCreateSession;
import com.quickblox.internal.module.auth.query.QueryDeleteSession;

/**
 * Sessions of the application set in QBSettings. The session's token goes with every later
 * request until the session is deleted.
 */
public class QBAuth {

    /**
     * The result's raw body holds session.token.
     */
    public static void createSession(QBCallback callback) {
        new QueryCreateSession().performAsync(callback);
    }

    public static void deleteSession(QBCallback callback) {
        new QueryDeleteSession().performAsync(callback);
    }
}
