/*
 * Runs the SDK as one process-wide instance. The constructor creates the UI controller, the
 * configuration and the other singletons, starts a background looper thread for the operation
 * handler, and registers observers for user-session, entity and unread-count changes. A game
 * counts as authenticated once authenticateGame has stored a 40-character key, a session and game
 * entity have been put, and the game-entity observer's info check succeeds; the connectivity
 * receiver retries this whenever the network is back. Host activities must pair onResume with
 * onPause. The other public methods either queue operations (saves, posts, guid lookups, identity
 * changes) on the operation handler or post UI work to the controller.
 */
package im.getsocial.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Controller;
import im.getsocial.sdk.UI.content.Activities;
import im.getsocial.sdk.UI.content.Chat;
import im.getsocial.sdk.UI.content.ChatList;
import im.getsocial.sdk.UI.content.Notifications;
import im.getsocial.sdk.UI.content.PostView;
import im.getsocial.sdk.UI.content.SmartInvite;
import im.getsocial.sdk.UI.notification.NotificationCenter;
import im.getsocial.sdk.analytics.AnalyticsProvider;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.gcm.GcmRegistrar;
import im.getsocial.sdk.gcm.GetSocialGcmBroadcastObserver;
import im.getsocial.sdk.gms.AdvertisingIdClient;
import im.getsocial.sdk.observers.EntityChangedObserver;
import im.getsocial.sdk.operation.Operation;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operation.Queue;
import im.getsocial.sdk.operations.AuthenticateUserWithProvider;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.operations.DeleteSession;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.operations.GetGuid;
import im.getsocial.sdk.operations.GetNotificationsSummary;
import im.getsocial.sdk.operations.GetSave;
import im.getsocial.sdk.operations.ManageGameCache;
import im.getsocial.sdk.operations.ManageUserCache;
import im.getsocial.sdk.operations.Save;
import im.getsocial.sdk.operations.TrackInvitesReceived;
import im.getsocial.sdk.operations.UpdateAuthenticationInfo;
import im.getsocial.sdk.operations.UploadActivityWithImage;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.Plugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.plugins.utils.InvitePluginUtils;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.quickblox.Conversation;
import im.getsocial.sdk.quickblox.QuickBlox;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;
import im.getsocial.sdk.util.ConfigurationHelper;
import im.getsocial.sdk.util.Log;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetSocial {
    /**
     * Lets the host capture the screen itself. takeScreenshot hands it a callback that copies
     * whatever bitmap the host supplies.
     */
    public interface OnTakeScreenshotListener {
        void onTakescreenshot(OnScreenshotTakenListener callback);
    }

    public interface OnScreenshotTakenListener {
        void onScreenshotTaken(Bitmap bitmap);
    }

    /**
     * Public result callback. What onSuccess receives depends on the caller: the saved text for
     * getSave, a guid for getGuid, an empty string for game authentication and null for
     * postActivity.
     */
    public interface OperationObserver {
        void onSuccess(String data);

        void onFailure();
    }

    public interface UserIdentityObserver {
        void onUserIdentityUpdated(UserIdentity userIdentity);

        /**
         * Filled only by the user-session observer in the constructor, and only when the state is
         * verified; every other reported state delivers null instead of an instance.
         */
        class UserIdentity {
            String guid;
            String displayName;

            public String getGuid() {
                return guid;
            }

            public String getDisplayName() {
                return displayName;
            }
        }
    }

    /**
     * View ids accepted by open. A value not handled by its switch does nothing, and VIEW_CURRENT
     * only acts when the controller can restore a screen.
     */
    public static final int VIEW_CURRENT = 1;
    public static final int VIEW_ACTIVITIES = 2;
    public static final int VIEW_CHAT = 3;
    public static final int VIEW_NOTIFICATIONS = 6;
    public static final int VIEW_INVITE = 8;

    /**
     * Keys read from the properties maps passed to open and postScreenshot. A key that is absent
     * reads as null.
     */
    public static final String PROPERTY_USER_ID = "userId";
    public static final String PROPERTY_LEADERBOARD_ID = "leaderboardId";
    public static final String PROPERTY_CONVERSATION_ID = "conversationId";
    public static final String PROPERTY_TITLE = "title";
    public static final String PROPERTY_GROUP = "group";
    public static final String PROPERTY_TAGS = "tags";
    public static final String PROPERTY_PROVIDER_ID = "providerId";

    public static final int SCALE_MODE_PIXEL_PERFECT = 1;
    public static final int SCALE_MODE_FIXED_RATIO = 2;
    public static final int ANIMATION_SCALE = 1;
    public static final int ANIMATION_FADE = 2;
    public static final int ANIMATION_FADE_AND_SCALE = 3;

    public static final String VERSION = GetSocialBuildConfig.VERSION_NAME;
    /**
     * Built from build config. Outside the master environment, the environment name and a dot are
     * inserted into the host part, and the path ends with the API prefix followed by a slash.
     */
    public static final String API = "https://api2." + (GetSocialBuildConfig.isMasterEnvironment() ? "" : (GetSocialBuildConfig.ENVIRONMENT + ".")) + "backend.example/api/" + GetSocialBuildConfig.API_PREFIX +"/";

    private Context applicationContext;
    private Configuration configuration;
    private Controller controller;

    private InviteFriendsListener inviteFriendsListener;

    public void setInviteFriendsListener(InviteFriendsListener inviteFriendsListener) {
        this.inviteFriendsListener = inviteFriendsListener;
    }

    public InviteFriendsListener getInviteFriendsListener() {
        return inviteFriendsListener;
    }

    public void setOnOpenProfileListener(OnOpenProfileListener onOpenProfileListener) {
        this.onOpenProfileListener = onOpenProfileListener;
    }

    /**
     * Returns true when no profile listener is set; otherwise returns whatever the listener
     * answers for this guid.
     */
    public boolean onOpenProfileIntent(String guid) {
        boolean result = true;
        if (onOpenProfileListener != null) {
            result = onOpenProfileListener.onOpenProfile(guid);
        }
        return result;
    }

    /**
     * The login-request listener is held by the Authenticator singleton, not by this class, so the
     * getter below reads it back from there.
     */
    public void setOnLoginRequestListener(OnLoginRequestListener onLoginRequestListener) {
        Authenticator.getInstance().setOnLoginRequestListener(onLoginRequestListener);
    }

    public OnLoginRequestListener getOnLoginRequestListener() {
        return Authenticator.getInstance().getOnLoginRequestListener();
    }

    public void setOnNotificationsChangedListener(OnNotificationsChangedListener onNotificationsChangedListener) {
        this.onNotificationsChangedListener = onNotificationsChangedListener;
    }

    public interface InviteFriendsListener {
        void onInviteFriendsIntent();

        void onInvitedFriends(int numberOfInvitedFriends);
    }

    public interface OnLoginRequestListener {
        void onLoginRequest();
    }

    public interface OnOpenProfileListener {
        boolean onOpenProfile(String guid);
    }

    public interface OnNotificationsChangedListener {
        void onNotificationsChanged(int numberOfUnreadNotifications, int numberOfUnreadConversations);
    }

    public interface OnLayerStateChangedListener {
        void onOpen();

        void onClose();
    }

    /**
     * Assigned inside the constructor as well as in getInstance(Context).
     */
    private static GetSocial singleton;
    private String key;
    private static final String GET_SOCIAL_MAIN_THREAD = "GetSocial Main";
    /**
     * Only ever set to true, in the game-info check's success path, and nothing in this class sets
     * it back to false. It is also the condition that onInvalidSession uses to decide whether to
     * authenticate again.
     */
    private boolean isGameAuthenticated = false;
    /**
     * Called at most once: it is set to null right after onSuccess or onFailure is invoked. A
     * disabled game reports failure; the first enabled check reports success.
     */
    private OperationObserver gameAuthenticationObserver;

    /**
     * Compared by reference, so repeated onResume calls that pass the same Intent object are
     * processed only once.
     */
    private Intent lastIntent;
    /**
     * Shared by takeScreenshot, setScreenshotImage and postScreenshot; postScreenshot(Map) posts
     * whichever bitmap was stored last.
     */
    private Bitmap screenshotBitmap;

    private OperationHandler operationHandler;
    private BroadcastReceiver broadcastReceiver;
    protected OnLayerStateChangedListener onLayerStateChangedListener;
    protected UserIdentityObserver userIdentityObserver;

    private OnTakeScreenshotListener onTakeScreenShotListener;
    private OnOpenProfileListener onOpenProfileListener;
    private OnNotificationsChangedListener onNotificationsChangedListener;

    /**
     * Double-checked creation under the class lock. Only the first call's context is used;
     * contexts passed on later calls are ignored.
     */
    public static GetSocial getInstance(Context applicationContext) {
        if (singleton == null) {
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    singleton = new GetSocial(applicationContext);
                }
            }
        }

        return singleton;
    }

    /**
     * Throws NullPointerException until getInstance(Context) has created the instance, so
     * getController and every static path through here carry the same precondition.
     */
    public static GetSocial getInstance() {
        if (singleton == null) {
            synchronized (GetSocial.class) {
                if (singleton == null) {
                    throw new NullPointerException();
                }
            }
        }

        return singleton;
    }

    public static Controller getController() {
        return GetSocial.getInstance().controller;
    }

    private GetSocial(Context a_applicationContext) {
        Log.i("GetSocial SDK version " + VERSION + " initialized");
        Log.i("GetSocial API endpoint: " + API);

        // Set before any nested singleton is created, so getInstance() already returns this object
        // while the constructor is still running.
        singleton = this;
        // Only the application context is kept, never the calling activity; the controller tracks
        // activities separately through onResume.
        applicationContext = a_applicationContext.getApplicationContext();

        controller = new Controller();

        configuration = new Configuration();
        configuration.clear();

        Session.getInstance(applicationContext);

        AdvertisingIdClient.getReady(applicationContext);

        NotificationCenter.getInstance();

        QuickBlox.getInstance();

        AnalyticsProvider.getInstance(applicationContext);

        // The thread must be started before getLooper is called. Operations sent through the
        // handler run on this looper rather than on the UI thread.
        HandlerThread mainThread = new HandlerThread(GET_SOCIAL_MAIN_THREAD);
        mainThread.start();

        operationHandler = OperationHandler.getInstance(mainThread.getLooper(), applicationContext);

        // Only verified reports an identity, starts push registration and loads the player's
        // unread-notification count. Verifying and cleaning are in-between states and are not
        // reported. Every other state reports a null identity.
        UserSession.getInstance().addUserSessionObserver(new UserSession.UserSessionObserver() {
            @Override
            public void onUserSessionUpdated(UserSession userSession) {
                UserSession.State state = userSession.getState();
                UserIdentityObserver.UserIdentity identity = null;
                // A verified session starts push registration and then asynchronously loads the
                // unread-notification count into the notification center.
                if (state == UserSession.State.verified) {
                    GcmRegistrar.registerAsync(GetSocial.this.applicationContext);
                    GetNotificationsSummary summary = new GetNotificationsSummary();
                    summary.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
                        @Override
                        protected void onSuccess(OperationBase operation) {
                            NotificationCenter.getInstance().setNumberOfUnreadNotifications(((GetNotificationsSummary) operation).numberOfUnreadNotifications);
                        }

                        @Override
                        protected void onFailure(OperationBase operation) {
                        }
                    });
                    OperationHandler.getInstance().sendOperation(summary);
                    identity = new UserIdentityObserver.UserIdentity();
                    // Guid and display name are copied from the user's basic entity at the moment
                    // of the update.
                    identity.guid = userSession.getUser().getEntityBasic().getGuid();
                    identity.displayName = userSession.getUser().getEntityBasic().getDisplayName();
                }
                if (state != UserSession.State.verifying && state != UserSession.State.cleaning) {
                    if (userIdentityObserver != null) {
                        userIdentityObserver.onUserIdentityUpdated(identity);
                    }
                }
            }
        });

        Session.addEntityChangedObserver(new EntityChangedObserver(true) {
            @Override
            protected void onEntityChanged(Session.Entity.Type type, Session.Entity before, Session.Entity after) {
                // A user change queues a cache operation. A game change starts an info check, but
                // only once a key has been stored.
                switch (type) {
                    case USER:
                        OperationHandler.getInstance().sendOperation(new ManageUserCache());
                        break;
                    case GAME:
                        if (key != null) {
                            // The current flag is passed in, so the check knows whether the game
                            // was already authenticated.
                            CheckGameInfo checkGameInfo = new CheckGameInfo(isGameAuthenticated);
                            checkGameInfo.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
                                @Override
                                protected void onSuccess(OperationBase operation) {
                                    CheckGameInfo checkGameInfo = (CheckGameInfo) operation;
                                    // For a disabled game the flag stays false, the observer is
                                    // told of failure, and neither plugin registration nor the
                                    // cache step runs.
                                    if (checkGameInfo.game.isSdkDisabled()) {
                                        Log.e("This app was disabled.");
                                        if (gameAuthenticationObserver != null) {
                                            gameAuthenticationObserver.onFailure();
                                            gameAuthenticationObserver = null;
                                        }
                                    } else {
                                        // Only the first successful check flips the flag and
                                        // notifies the observer; later checks skip this and go
                                        // straight to plugin and cache work.
                                        if (!isGameAuthenticated) {
                                            isGameAuthenticated = true;
                                            if (gameAuthenticationObserver != null) {
                                                gameAuthenticationObserver.onSuccess("");
                                                gameAuthenticationObserver = null;
                                            }
                                        }

                                        try {
                                            // A JSON error here is only printed, and the game
                                            // cache operation below is still sent.
                                            PluginManager.getInstance().registerInvitePlugins(checkGameInfo);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        OperationHandler.getInstance().sendOperation(new ManageGameCache());
                                    }
                                }

                                @Override
                                protected void onFailure(OperationBase operation) {
                                }
                            });
                            OperationHandler.getInstance().sendOperation(checkGameInfo);
                        }
                        break;
                }

                // Runs after every entity change, including types the switch does not handle.
                Queue.getInstance().flush();
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read before the handler updates the static connectivity flag, so that the
                // offline-to-online edge can be detected below.
                final boolean wasConnected = OperationHandler.connectivity;

                operationHandler.handleConnectivityBroadcast(intent);

                // While online but not authenticated: if a game entity exists it is put again with
                // its own guid and secret, otherwise authentication restarts from the stored key,
                // if there is one.
                if (OperationHandler.connectivity && ! isGameAuthenticated) {
                    Session session = Session.getInstance();
                    if (session.has(Session.Entity.Type.GAME)) {
                        session.put(Session.Entity.Type.GAME, session.get(Session.Entity.Type.GAME).getGuid(), session.get(Session.Entity.Type.GAME).getSecret());
                    } else if (key != null) {
                        authenticateGame();
                    }
                }

                // The queue is flushed only on a transition from offline to online, not on every
                // connected broadcast.
                if (OperationHandler.connectivity && !wasConnected) {
                    Queue.getInstance().flush();
                }

                // Both the chat layer and the controller receive the new connectivity state on
                // every broadcast, whether or not it changed.
                QuickBlox.getInstance().onConnectivityChanged(OperationHandler.connectivity);
                getController().onNetworkStateChanged(OperationHandler.connectivity);
            }
        };

        // Forwards both unread counts to the host listener, when one is set; with no listener the
        // change is dropped.
        NotificationCenter.getInstance().addOnNumbersChangedListener(new NotificationCenter.OnNumbersChangedListener() {
            @Override
            public void onNumbersChanged(int numberOfUnreadNotifications, int numberOfUnreadConversations) {
                if (onNotificationsChangedListener != null) {
                    onNotificationsChangedListener.onNotificationsChanged(numberOfUnreadNotifications, numberOfUnreadConversations);
                }
            }
        });

        ConfigurationHelper.checkPushConfiguration(applicationContext);
        ConfigurationHelper.checkProxyActivityConfiguration(applicationContext);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Attaches the controller to the activity, fires the resume event, registers the connectivity
     * receiver, and then handles the activity's current intent. Registering for this sticky
     * broadcast typically delivers the current connectivity state to the receiver right away.
     */
    public void onResume(Activity activity) {
        controller.addToActivity(activity);
        Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_RESUME);

        applicationContext.registerReceiver(broadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        onNewIntent(activity.getIntent());
    }

    /**
     * One of three paths is taken. A hierarchical data URI with a request_ids query parameter is
     * reported as received invites. Otherwise the intent is handed to push processing, either at
     * once if the game is authenticated or after the next game entity arrives.
     */
    protected void onNewIntent(Intent intent) {
        if (lastIntent != intent) {
            lastIntent = intent;
            Uri data;
            String requestIds;

            final String PARAM_REQUEST_IDS = "request_ids";

            if ((data = intent.getData()) != null && data.isHierarchical()
                    && (requestIds = data.getQueryParameter(PARAM_REQUEST_IDS)) != null) {
                // A value such as "12,34" splits into ["12","34"], which is sent as a JSON array
                // together with the provider name.
                String[] requestIdsArray = requestIds.split(",");
                if (requestIdsArray != null && requestIdsArray.length > 0) {
                    Log.d("Facebook invite detected " + requestIds);
                    TrackInvitesReceived trackInvitesReceivedOperation = new TrackInvitesReceived();
                    trackInvitesReceivedOperation.provider = "facebook";
                    trackInvitesReceivedOperation.inviteIds = new JSONArray(Arrays.asList(requestIdsArray));
                    OperationHandler.getInstance().sendOperation(trackInvitesReceivedOperation);
                }
            } else if (Session.getInstance().has(Session.Entity.Type.GAME) && isGameAuthenticated) {
                // already got SESSION and it's authenticated
                GetSocialGcmBroadcastObserver.processReceivedIntent(applicationContext, lastIntent);
            } else {
                // wait for game authentication
                Session.addEntityChangedObserver(new EntityChangedObserver(true) {
                    @Override
                    protected void onEntityChanged(Session.Entity.Type type, Session.Entity before, Session.Entity after) {
                        // The observer removes itself on the first non-null game entity. It then
                        // processes lastIntent as it is at that moment, which may be a newer
                        // intent than the one that registered it.
                        if (type == Session.Entity.Type.GAME && after != null) {
                            Session.removeOnEntityChangedObserver(this);
                            GetSocialGcmBroadcastObserver.processReceivedIntent(applicationContext, lastIntent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs under the session lock: the session is cleared and recreated, and the game is
     * authenticated again only if it had already been authenticated and a key is stored.
     */
    public void onInvalidSession() {
        Session session = Session.getInstance();
        session.getLock().lock("onInvalidSession");

        session.clear();
        session.ensureSession();

        if (isGameAuthenticated && key != null) {
            authenticateGame();
        }

        session.getLock().unlock("onInvalidSession");
    }

    /**
     * Must follow a matching onResume, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public void onPause() {
        Bus.getInstance().fireEvent(Event.Type.ACTIVITY_ON_PAUSE);
        applicationContext.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Returns the controller's answer, so the host can tell whether the back press was consumed by
     * closing an SDK view.
     */
    public boolean handleBackButtonPressed() {
        return getController().removeContentView();
    }

    /**
     * Authenticates with no observer, so the result is only visible through isGameAuthenticated.
     */
    public void authenticateGame(String key) {
        authenticateGame(key, null);
    }

    /**
     * A key that is not 40 characters long throws and leaves the stored key and observer as they
     * were. A later call replaces the observer, and the replaced one is never called back. The
     * observer may be null.
     */
    public void authenticateGame(String key, OperationObserver observer) {
        if (key == null || key.length() != 40) {
            throw new IllegalArgumentException("Your GetSocial key must be 40 characters long.");
        }
        this.key = key;
        gameAuthenticationObserver = observer;

        // Returns at once; the session and game work happens later, in the advertising-id
        // callback.
        authenticateGame();
    }

    /**
     * Throws when no valid key is stored. The internal callers only check that the key is
     * non-null, so they depend on the public overload having validated its length.
     */
    private void authenticateGame() {
        if (key != null && key.length() == 40) {
            AdvertisingIdClient.callWhenReady(new AdvertisingIdClient.OnReadyListener() {
                @Override
                public void onReady(AdvertisingIdClient.Info advertisingInfo) {
                    // Splits the 40-character key into two halves: characters 20 to 39 become the
                    // game guid and characters 0 to 19 the secret.
                    String gameGuid = key.substring(20, 40);
                    String gameSecret = key.substring(0, 20);

                    Session session = Session.getInstance();
                    // Order matters here: session first, then the game entity, then the stored
                    // user session is restored. Without a session (e.g. offline) no game entity
                    // is put, so the connectivity receiver starts over from the stored key.
                    session.ensureSession();
                    if (session.has(Session.Entity.Type.SESSION)) {
                        session.ensureGame(gameGuid, gameSecret);
                    }

                    // Restore user session
                    UserSession.getInstance().restore();
                }
            });
        } else {
            throw new IllegalArgumentException("Your GetSocial key must be 40 characters long.");
        }
    }

    public boolean isGameAuthenticated() {
        return isGameAuthenticated;
    }

    public void setLanguage(String languageCode) {
        Localisation.setUserLanguageCode(languageCode);
    }

    public String getLanguage() {
        return Localisation.getUserLanguageCode();
    }

    public boolean isUserAuthenticated() {
        // True only in the verified state; verifying, cleaning and unidentified all return false.
        return (UserSession.getInstance().getState() == UserSession.State.verified);
    }

    /**
     * SAVE
     */

    public void save(String data) {
        // Sent without an observer, so nothing reports whether the save succeeded.
        Save save = new Save();
        save.id = "";
        save.data = data;

        operationHandler.sendOperation(save);
    }

    public void getLastSave(OperationObserver observer) {
        // Reads with the same empty id value that save writes with.
        getSave("", observer);
    }

    /**
     * With a null observer the request is still sent, but its result is dropped.
     */
    void getSave(String id, final OperationObserver observer) {
        GetSave getSave = new GetSave();
        getSave.id = id;
        getSave.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                if (observer != null) {
                    try {
                        // The text comes from the "data" field of the response body. If the JSON
                        // cannot be read, it is logged and the observer is told of a failure.
                        observer.onSuccess(((GetSave) operation).communication.getResponseBodyAsJSONObject().getString("data"));
                    } catch (JSONException exception) {
                        Log.e("GetSocial Exception", exception, "");
                        observer.onFailure();
                    }
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                if (observer != null) {
                    observer.onFailure();
                }
            }
        });

        operationHandler.sendOperation(getSave);
    }

    /**
     * GET GUID
     */

    public void getGuid(String providerName, String providerGuid, final OperationObserver operationObserver) {
        // Without an observer the lookup is still sent and its result is ignored. The guid passed
        // to onSuccess may be null, which open's chat path handles.
        GetGuid getGuid = new GetGuid();
        getGuid.provider = providerName;
        getGuid.id = providerGuid;
        if (operationObserver != null) {
            getGuid.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    operationObserver.onSuccess(((GetGuid)operation).guid);
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    operationObserver.onFailure();
                }
            });
        }
        OperationHandler.getInstance().sendOperation(getGuid);
    }

    public void enablePopupWindowLayer() {
        // Only sets a configuration flag; any effect comes from code that reads
        // "usePopUpWindowLayer" from the configuration.
        configuration.set("usePopUpWindowLayer", true);
    }

    /**
     * Keeps at most one listener registered with the controller: the previous one is removed
     * before the new one is added.
     */
    public void setOnLayerStateChangedListener(OnLayerStateChangedListener onLayerStateChangedListener) {
        if (this.onLayerStateChangedListener != null) {
            controller.removeOnLayerStateChangedListener(this.onLayerStateChangedListener);
        }
        controller.addOnLayerStateChangedListener(onLayerStateChangedListener);
        this.onLayerStateChangedListener = onLayerStateChangedListener;
    }

    public void setOnTakeScreenshotListener(OnTakeScreenshotListener onTakeScreenshotListener) {
        this.onTakeScreenShotListener = onTakeScreenshotListener;
    }

    public OnTakeScreenshotListener getOnTakeScreenShotListener() {
        return onTakeScreenShotListener;
    }

    /**
     * Takes a screenshot whose default callback only logs; the bitmap is still stored for
     * postScreenshot.
     */
    public void takeScreenshot() {
        takeScreenshot(new OnScreenshotTakenListener() {
            @Override
            public void onScreenshotTaken(Bitmap screenshot) {
                Log.d("Screenshot taken");
            }
        });
    }

    public void takeScreenshot(final OnScreenshotTakenListener onScreenShotTakenListener) {
        // Without a custom listener, the content view's children are drawn directly at the content
        // view's place in a bitmap of the decor view's size, skipping the SDK's own layer view, so
        // the overlay is left out. Bitmap.createBitmap throws if the view has not been laid out
        // yet and its width or height is 0.
        if (onTakeScreenShotListener == null) {

            // Requires the controller to hold an activity, which it gets through onResume; without
            // one, getActivity returns null here and the call fails.
            ViewGroup rootView = (ViewGroup) controller.getActivity().getWindow().getDecorView();
            screenshotBitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshotBitmap);
            ViewGroup contentView = (ViewGroup) rootView.findViewById(android.R.id.content);
            int[] location = new int[2];
            contentView.getLocationInWindow(location);
            // Shifts the canvas to the content view's position in the window; for example, a
            // location of (0, 72) draws every child 72 pixels down, matching where it sits in the
            // decor view.
            canvas.translate(location[0], location[1]);
            for (int i = 0, count = contentView.getChildCount(); i < count; i++) {
                View childView = contentView.getChildAt(i);
                if (!controller.isOurLayerView(childView)) {
                    childView.draw(canvas);
                }
            }

            // The default path calls back synchronously on the calling thread, while the custom
            // path below calls back through controller.post.
            onScreenShotTakenListener.onScreenshotTaken(screenshotBitmap);
        } else {
            onTakeScreenShotListener.onTakescreenshot(new OnScreenshotTakenListener() {
                @Override
                public void onScreenshotTaken(Bitmap bitmap) {
                    // Copies the host's bitmap into a new one of the same size and config, so the
                    // stored screenshot does not depend on the host's bitmap afterwards.
                    screenshotBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                    Canvas canvas = new Canvas(screenshotBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    controller.post(new Runnable() {
                        @Override
                        public void run() {
                            onScreenShotTakenListener.onScreenshotTaken(screenshotBitmap);
                        }
                    });
                }
            });
        }
    }

    /**
     * Fails at once, with no request, when there is no user entity. With image bytes an image
     * upload is sent; without them a discussion post targeting the current game's guid is sent.
     */
    public void postActivity(String text, byte[] imageData, String tags, final OperationObserver operationObserver) {
        if (!Session.getInstance().has(Session.Entity.Type.USER)) {
            if (operationObserver != null) {
                operationObserver.onFailure();
            }
            return;
        }

        Operation operation;
        if (imageData != null) {
            UploadActivityWithImage uploadActivityWithImage = new UploadActivityWithImage();
            uploadActivityWithImage.text = text;
            // Decodes the whole byte array. BitmapFactory returns null for bytes it cannot decode.
            uploadActivityWithImage.bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            uploadActivityWithImage.tags = tags;
            operation = uploadActivityWithImage;
        } else {
            Discuss discuss = new Discuss();
            discuss.target = Session.getInstance().get(Session.Entity.Type.GAME).getGuid();
            discuss.comment = text;
            discuss.tags = tags;
            operation = discuss;
        }

        if (operationObserver != null) {
            operation.setObserver(new im.getsocial.sdk.observers.OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    // Success carries no data: the observer always receives null.
                    operationObserver.onSuccess(null);
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    operationObserver.onFailure();
                }
            });
        }

        OperationHandler.getInstance().sendOperation(operation);
    }

    public void postScreenshot() {
        postScreenshot(null);
    }

    public void postScreenshot(Map<String, String> properties) {
        postScreenshot(screenshotBitmap, properties);
    }

    /**
     * Does nothing but log when no screenshot is stored. Otherwise it restores the current view
     * and then stacks an activities view and a post view holding the image.
     */
    private void postScreenshot(final Bitmap bitmap, final Map<String, String> properties) {
        if (bitmap == null) {
            Log.e("GetSocial Exception", "Failed to post Screenshot because Screenshot was null");
            return;
        }
        // open posts its own runnable before the one below is posted.
        open(GetSocial.VIEW_CURRENT);
        controller.post(new Runnable() {
            @Override
            public void run() {
                String title = null;
                String group = null;
                String tags = null;

                if (properties != null && ! properties.isEmpty()) {
                    title = properties.get(PROPERTY_TITLE);
                    group = properties.get(PROPERTY_GROUP);
                    tags = properties.get(PROPERTY_TAGS);
                }

                // Group and tags scope the activities view; a title from the properties replaces
                // its default title.
                Activities activities = new Activities(controller.getActivity(), group, tags);
                if (title != null) {
                    activities.setTitle(title);
                }
                controller.showContentView(activities);

                // Shown after the activities view, so the post view with the screenshot ends up on
                // top of it.
                PostView postView = new PostView(controller.getActivity(), tags);
                postView.setImageBitmap(bitmap);
                controller.showContentView(postView);
            }
        });
    }

    public void setScreenshotImage(Bitmap bitmap) {
        // Stores a new bitmap made from the given one instead of keeping the caller's reference.
        this.screenshotBitmap = Bitmap.createBitmap(bitmap);
    }

    public void registerPlugin(String provider, Plugin plugin) {
        PluginManager.getInstance().registerPlugin(provider, plugin);
    }

    public String[] getSupportedInviteProviders() {
        return PluginManager.getInstance().getPluginProvidersForType(applicationContext, InvitePlugin.class);
    }

    public void inviteFriendsUsingProvider(String provider, String subject, String text, Bitmap image) {
        InvitePlugin invitePlugin;
        // Does nothing for a provider with no registered invite plugin. The current activity is
        // preferred as the context, with the application context as fallback.
        if ((invitePlugin = PluginManager.getInstance().findPluginForProvider(provider, InvitePlugin.class)) != null) {
            InvitePlugin.InviteFriendsObserver observer = InvitePluginUtils.createInviteFriendsObserverForProvider(invitePlugin, PluginUtils.Source.Developer);
            PluginManager.getInstance().sendInvite(controller.getActivity() != null ? controller.getActivity() : applicationContext, invitePlugin, subject, text, image, observer);
        }
    }

    /**
     * The result depends on the user-session state. Verifying and cleaning fail at once. Verified
     * either updates the same identity or replaces the session with a new login. Unidentified logs
     * in directly. Any other state calls no callback.
     */
    public void verifyUserIdentity(final String provider, final Map<String, String> info, final AuthPlugin.VerifyIdentityObserver callback) {
        final AuthenticateUserWithProvider authenticateUserWithProviderOperation = new AuthenticateUserWithProvider(provider, info);
        authenticateUserWithProviderOperation.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Authentication info is saved only after the server accepts the login.
                UserSession.getInstance().saveAuthenticationInfoForProvider(provider, info);

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                if (callback != null) {
                    callback.onError(new GetSocialApiException(((AuthenticateUserWithProvider) operation).getErrorMessage(), ((AuthenticateUserWithProvider) operation).getErrorCode()));
                }
            }
        });

        UserSession userSession = UserSession.getInstance();
        UserSession.State userSessionState = userSession.getState();
        if (userSessionState == UserSession.State.verifying || userSessionState == UserSession.State.cleaning) {
            if (callback != null) {
                callback.onError(new Exception("Illegal state exception"));
            }
        } else if (userSessionState == UserSession.State.verified) {
            // Same provider info as stored: the update is queued and completion is reported right
            // away, without waiting for the server.
            if (userSession.hasAuthenticationInfoForProvider(provider, info)) {
                UpdateAuthenticationInfo updateAuthenticationInfo = new UpdateAuthenticationInfo(provider, info);
                OperationHandler.getInstance().sendOperation(updateAuthenticationInfo);
                UserSession.getInstance().saveAuthenticationInfoForProvider(provider, info);
                if (callback != null) {
                    callback.onComplete();
                }
            } else {
                // A different identity: the current session is deleted first, and the login is
                // sent whether the delete succeeds or fails.
                DeleteSession deleteSession = new DeleteSession();
                deleteSession.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        OperationHandler.getInstance().sendOperation(authenticateUserWithProviderOperation);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        OperationHandler.getInstance().sendOperation(authenticateUserWithProviderOperation);
                    }
                });
                OperationHandler.getInstance().sendOperation(deleteSession);
            }
        } else if (userSessionState == UserSession.State.unidentified) {
            OperationHandler.getInstance().sendOperation(authenticateUserWithProviderOperation);
        }
    }

    /**
     * Deletes the session and then clears the plugin identity whatever the delete returns, so the
     * callback is reached on both paths.
     */
    public void clearUserIdentity(String provider, Map<String, String> info, final AuthPlugin.ClearIdentityObserver callback) {
        DeleteSession operation = new DeleteSession();
        operation.setObserver(new im.getsocial.sdk.observers.OperationObserver(false) {
            @Override
            protected void onSuccess(OperationBase operation) {
                PluginManager.getInstance().clearIdentity(applicationContext, callback);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                PluginManager.getInstance().clearIdentity(applicationContext, callback);
            }
        });
        OperationHandler.getInstance().sendOperation(operation);
    }

    /**
     * Receives the identity on every reported session change, or null when the session is not
     * verified.
     */
    public void setUserIdentityObserver(UserIdentityObserver userIdentityObserver) {
        this.userIdentityObserver = userIdentityObserver;
    }

    public void open(int view) {
        open(view, null);
    }

    /**
     * All view work runs inside controller.post. The context is whatever activity the controller
     * holds when the runnable runs, not when open was called.
     */
    public void open(final int view, final Map<String, String> properties) {
        controller.post(new Runnable() {
            @Override
            public void run() {
                final Context context = controller.getActivity();

                switch (view) {
                    case VIEW_CURRENT:
                        if (controller.canRestore()) {
                            controller.restoreScreen();
                        }
                        break;
                    case VIEW_ACTIVITIES:
                        Activities activities = null;

                        // Group and tags come from the map only when it is non-empty; a title is
                        // applied whenever the title key is present.
                        if (properties != null && ! properties.isEmpty()) {
                            activities = new Activities(context, properties.get(PROPERTY_GROUP), properties.get(PROPERTY_TAGS));
                        } else {
                            activities = new Activities(context);
                        }

                        if (properties != null && properties.containsKey(PROPERTY_TITLE)) {
                            activities.setTitle(properties.get(PROPERTY_TITLE));
                        }

                        controller.showContentView(activities);
                        break;
                    case VIEW_CHAT:
                        // Chat views open only after the Authenticator has ensured an
                        // authenticated user.
                        Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
                            @Override
                            public void onAuthenticatedUser() {
                                if (properties != null && ! properties.isEmpty()) {
                                    if (properties.containsKey(PROPERTY_USER_ID)) {
                                        if (properties.containsKey(PROPERTY_PROVIDER_ID)) {
                                            // A provider id together with a user id first looks up
                                            // the matching guid. A null guid opens an empty chat
                                            // with the optional title, and a failed lookup opens
                                            // nothing.
                                            getGuid(properties.get(PROPERTY_PROVIDER_ID), properties.get(PROPERTY_USER_ID), new OperationObserver() {
                                                @Override
                                                public void onSuccess(String data) {
                                                    if (data == null) {
                                                        Chat chat = new Chat(context, (Conversation)null);
                                                        if (properties != null && properties.containsKey(PROPERTY_TITLE)) {
                                                            chat.setTitle(properties.get(PROPERTY_TITLE));
                                                        }
                                                        controller.showContentView(chat);
                                                    } else {
                                                        controller.showContentView(new Chat(context, data));
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {

                                                }
                                            });
                                        } else {
                                            Session session = Session.getInstance();
                                            String userId = properties.get(PROPERTY_USER_ID);
                                            // Opens a chat with the given user id unless it
                                            // matches the current user's guid, compared
                                            // case-insensitively; with no user entity the chat
                                            // always opens.
                                            if (!session.has(Session.Entity.Type.USER) || ! userId.equalsIgnoreCase(session.get(Session.Entity.Type.USER).getGuid())) {
                                                controller.showContentView(new Chat(context, userId));
                                            }
                                        }
                                    } else if (properties.containsKey(PROPERTY_CONVERSATION_ID)) {
                                        // When the conversation is not loaded and the list is
                                        // empty, a one-shot observer waits for the first data
                                        // change and then tries again. When the list is not empty
                                        // but lacks the id, nothing opens.
                                        Conversation conversation = QuickBlox.getInstance().getItem(properties.get(PROPERTY_CONVERSATION_ID));
                                        if (conversation != null) {
                                            controller.showContentView(new Chat(context, conversation));
                                        } else {
                                            if (QuickBlox.getInstance().getCount() == 0) {
                                                QuickBlox.getInstance().registerDataSetObserver(new DataSetObserver() {
                                                    @Override
                                                    public void onChanged() {
                                                        QuickBlox.getInstance().unregisterDataSetObserver(this);
                                                        Conversation conversation = QuickBlox.getInstance().getItem(properties.get(PROPERTY_CONVERSATION_ID));
                                                        if (conversation != null) {
                                                            controller.showContentView(new Chat(context, conversation));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    // With no properties, or an empty map, the chat list is shown.
                                    controller.showContentView(new ChatList(context));
                                }
                            }
                        });
                        break;

                    case VIEW_NOTIFICATIONS:
                        // The notifications view also waits until an authenticated user is
                        // ensured.
                        Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
                            @Override
                            public void onAuthenticatedUser() {
                                controller.showContentView(new Notifications(context));
                            }
                        });
                        break;
                    case VIEW_INVITE:
                        // The invite view opens without any authentication check and is marked as
                        // requested from the developer source.
                        controller.showContentView(new SmartInvite(context, PluginUtils.Source.Developer));
                        break;
                }
            }
        });
    }

    public void close() {
        // Closes the SDK layer through the controller, passing false.
        controller.close(false);
    }
}
