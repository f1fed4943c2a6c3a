package im.getsocial.sdk;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.quickblox.QuickBlox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephony;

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
     * Asks getLastSave until it gives the text (save sends in the background); the answer must
     * reach the host on the main thread.
     */
    public void waitForLastSave(final String text) {
        final Thread[] answeredOn = new Thread[1];
        final boolean[] asking = new boolean[1];
        waitFor("last save " + text, () -> {
            if (answeredOn[0] == null && !asking[0]) {
                asking[0] = true;
                getSocial.getLastSave(new GetSocial.OperationObserver() {
                    @Override
                    public void onSuccess(String data) {
                        asking[0] = false;
                        if (text.equals(data)) {
                            answeredOn[0] = Thread.currentThread();
                        }
                    }

                    @Override
                    public void onFailure() {
                        asking[0] = false;
                    }
                });
            }
            return answeredOn[0] != null;
        });
        assertSame(Looper.getMainLooper().getThread(), answeredOn[0]);
    }

    /**
     * Sends the operation through OperationHandler and waits for its outcome: true on success.
     */
    public static boolean send(OperationBase operation) {
        final Boolean[] outcome = new Boolean[1];
        operation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                outcome[0] = true;
            }

            @Override
            protected void onFailure(OperationBase operation) {
                outcome[0] = false;
            }
        });
        OperationHandler.getInstance().sendOperation(operation);
        waitFor(operation.getClass().getSimpleName(), () -> outcome[0] != null);
        return outcome[0];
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
        List<T> found = views(root, type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static String userGuid() {
        return Session.getInstance().get(Session.Entity.Type.USER).getGuid();
    }

    /**
     * Gives the device what the built-in invites look for: an app that sends mailto: e-mail,
     * telephony and a default SMS app.
     */
    public static void addMessagingApps(Context context) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        packageManager.addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        packageManager.addIntentFilterForActivity(mail, filter);
        packageManager.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
    }

    /**
     * Waits for the next activity the game's activity starts and returns the intent inside its
     * chooser (the intent itself when there is none).
     */
    public Intent nextStartedApp() {
        final Intent[] next = new Intent[1];
        waitFor("an app started", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return Intent.ACTION_CHOOSER.equals(next[0].getAction()) ? next[0].getParcelableExtra(Intent.EXTRA_INTENT) : next[0];
    }

    /**
     * Runs the main looper until the condition holds; fails after 60 seconds (a first screen
     * takes a while on a slow machine, as Robolectric prepares the Android classes it loads).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60000;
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

    /**
     * The visible views of a type in the activity's window (the layer and its screens), in tree
     * order.
     */
    public <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * The views of a type under root (root included, hidden ones too), depth first in drawing
     * order.
     */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * The views of a type in the game's window, hidden ones too, e.g. the pages and rows of an
     * open screen.
     */
    public <T extends View> List<T> shown(Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }
}
