package im.getsocial.sdk.util;

import android.os.Handler;
import android.os.Looper;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs work that needs a verified user. While the saved user is still being restored (or another
 * verification runs) the work waits for it without a login request, and comes back here if it
 * ends unidentified. Without a user it asks the host to log in (the host then calls
 * verifyUserIdentity) and keeps the work until the user is verified; it drops that work when the
 * user ends up unidentified. The work runs on the UI thread.
 */
public class Authenticator {
    public interface OnAuthenticatedUserCallback {
        void onAuthenticatedUser();
    }

    private static Authenticator singleton;

    private GetSocial.OnLoginRequestListener onLoginRequestListener;
    private final List<OnAuthenticatedUserCallback> waiting = new ArrayList<OnAuthenticatedUserCallback>();
    private final List<OnAuthenticatedUserCallback> restoring = new ArrayList<OnAuthenticatedUserCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Authenticator getInstance() {
        if (singleton == null) {
            singleton = new Authenticator();
        }
        return singleton;
    }

    private Authenticator() {
        UserSession.getInstance().addUserSessionObserver(new UserSession.UserSessionObserver() {
            @Override
            public void onUserSessionUpdated(UserSession userSession) {
                if (userSession.getState() == UserSession.State.verified) {
                    List<OnAuthenticatedUserCallback> ready;
                    synchronized (waiting) {
                        ready = new ArrayList<OnAuthenticatedUserCallback>(waiting);
                        ready.addAll(restoring);
                        waiting.clear();
                        restoring.clear();
                    }
                    for (OnAuthenticatedUserCallback callback : ready) {
                        runOnUiThread(callback);
                    }
                } else if (userSession.getState() == UserSession.State.unidentified) {
                    final List<OnAuthenticatedUserCallback> restored;
                    synchronized (waiting) {
                        waiting.clear();
                        restored = new ArrayList<OnAuthenticatedUserCallback>(restoring);
                        restoring.clear();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (OnAuthenticatedUserCallback callback : restored) {
                                ensureAuthenticatedUser(callback);
                            }
                        }
                    });
                }
            }
        });
    }

    public void setOnLoginRequestListener(GetSocial.OnLoginRequestListener onLoginRequestListener) {
        this.onLoginRequestListener = onLoginRequestListener;
    }

    public GetSocial.OnLoginRequestListener getOnLoginRequestListener() {
        return onLoginRequestListener;
    }

    /**
     * Verified: the callback runs now (posted when not on the UI thread). Unknown or verifying: it
     * waits for the restore to end. Otherwise the host's login listener is asked; with no listener
     * set nothing happens.
     */
    public void ensureAuthenticatedUser(OnAuthenticatedUserCallback callback) {
        synchronized (waiting) {
            UserSession.State state = UserSession.getInstance().getState();
            if (state == UserSession.State.unknown || state == UserSession.State.verifying) {
                restoring.add(callback);
                return;
            }
        }
        if (UserSession.getInstance().getState() == UserSession.State.verified) {
            runOnUiThread(callback);
        } else if (onLoginRequestListener != null) {
            synchronized (waiting) {
                waiting.add(callback);
            }
            onLoginRequestListener.onLoginRequest();
        }
    }

    private void runOnUiThread(final OnAuthenticatedUserCallback callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.onAuthenticatedUser();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthenticatedUser();
                }
            });
        }
    }
}
