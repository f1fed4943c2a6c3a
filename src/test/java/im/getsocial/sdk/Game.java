package im.getsocial.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.quickblox.QuickBlox;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backend.BackendServer;
import quickblox.ChatServer;

/**
 * The game a test plays: both stand-ins on free ports of this machine, a game activity with
 * GetSocial on it, and waits that keep the main looper running. Each test class runs in a JVM of
 * its own (see pom.xml), so the SDK's singletons start fresh with it.
 */
public class Game {
    /** Characters 0-19 are the game secret, 20-39 the game guid. */
    public static final String KEY = "testsecret0000000001" + "testgame000000000001";

    public static BackendServer backend;
    public static ChatServer chat;

    public final Activity activity;
    public final GetSocial getSocial;

    public Game() {
        this(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Starts the stand-ins once per JVM, then gets GetSocial with the activity and resumes it, as a
     * game does in onResume.
     */
    public Game(Activity activity) {
        startServers();
        this.activity = activity;
        getSocial = GetSocial.getInstance(activity);
        getSocial.onResume(activity);
    }

    public static void startServers() {
        if (backend != null) {
            return;
        }
        try {
            backend = BackendServer.start(0);
            chat = ChatServer.start(0, 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("getsocial.api", backend.getApiUrl());
        System.setProperty("quickblox.api", chat.getRestUrl());
        System.setProperty("quickblox.chat.host", "127.0.0.1");
        System.setProperty("quickblox.chat.port", String.valueOf(chat.getXmppPort()));
        System.setProperty("quickblox.chat.domain", chat.getDomain());
    }

    /**
     * Authenticates the game with KEY and waits for the observer's success.
     */
    public Game authenticate() {
        final boolean[] done = new boolean[1];
        getSocial.authenticateGame(KEY, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                fail("game authentication failed");
            }
        });
        waitFor("game authentication", () -> done[0]);
        return this;
    }

    /**
     * Verifies a player through the test provider and waits until the SDK reports him verified.
     */
    public Game signIn(String externalUserId, String displayName) {
        final Exception[] error = new Exception[1];
        final boolean[] done = new boolean[1];
        Map<String, String> info = new HashMap<String, String>();
        info.put("external_user_id", externalUserId);
        info.put("displayName", displayName);
        getSocial.verifyUserIdentity("test", info, new AuthPlugin.VerifyIdentityObserver() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
            }
        });
        waitFor("verified " + displayName, () -> {
            if (error[0] != null) {
                throw new AssertionError("verification failed", error[0]);
            }
            return done[0] && getSocial.isUserAuthenticated();
        });
        return this;
    }

    /**
     * Waits until the chat has started for the player signed in now.
     */
    public static void waitForChat() {
        QuickBlox chat = QuickBlox.getInstance();
        waitFor("chat up", () -> chat.up && chat.getSocialSessionUser != null
            && chat.getSocialSessionUser.getGuid().equals(userGuid()));
    }

    /**
     * Closes the SDK's screen for good (its pages are destroyed), as a game does before it
     * switches players.
     */
    public static void closeScreen() {
        GetSocial.getController().close(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    /**
     * The last view of this class in the activity's window (on a screen, the top page's), or null.
     */
    public <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        T found = type.isInstance(root) ? type.cast(root) : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); ++ i) {
                T inner = find(((ViewGroup) root).getChildAt(i), type);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    public static String userGuid() {
        return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }
}
