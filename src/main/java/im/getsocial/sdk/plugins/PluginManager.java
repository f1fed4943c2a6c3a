/*
 * Keeps one shared registry that maps provider keys to the plugins that serve them, and holds at
 * most one auth plugin and one invite plugin per provider. Server game info adds intent-based
 * invite plugins or updates the ones already registered, and sets their titles, ordering and
 * invite texts. To send an invite, game info is fetched first, then the invite image, and only
 * then is the plugin's inviteFriends called with the subject, text and image that were resolved.
 * Invite strings fill placeholders from the game, the app package and the current user session.
 */
package im.getsocial.sdk.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import im.getsocial.sdk.UserSession;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.CheckGameInfo;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.plugins.internal.EmailInvitePlugin;
import im.getsocial.sdk.plugins.internal.SMSInvitePlugin;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.resources.GameBasic;
import im.getsocial.sdk.resources.InviteProvider;
import im.getsocial.sdk.resources.UserBasic;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager
{
    /**
     * Lazily created singleton; getInstance is synchronized, so concurrent first calls still
     * create a single manager.
     */
    private static PluginManager instance;

    public static synchronized PluginManager getInstance()
    {
        if(instance == null)
        {
            instance = new PluginManager();
        }

        return instance;
    }

    /**
     * Provider key to its plugins, in registration order; registerPlugin keeps each list to one
     * auth and one invite plugin.
     */
    protected Map<String, List<Plugin>> plugins = new HashMap<String, List<Plugin>>(0);

    /**
     * Every new manager starts with the built-in email and sms invite plugins, so later server
     * data can configure them by provider key.
     */
    protected PluginManager()
    {
        registerInternalPlugin("email", EmailInvitePlugin.class);
        registerInternalPlugin("sms", SMSInvitePlugin.class);
    }

    /**
     * Sorts by ascending display order, then by title ignoring case. Example: orders 1 and 3 give
     * 1 - 3 = -2, so the first plugin sorts before the second; equal orders with titles "sms" and
     * "Email" put "Email" first.
     */
    private Comparator<Plugin> comparator = new Comparator<Plugin>() {
        @Override
        public int compare(Plugin o1, Plugin o2) {
            if (o1.getDisplayOrder() == o2.getDisplayOrder()) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            } else {
                return o1.getDisplayOrder() - o2.getDisplayOrder();
            }
        }
    };

    /**
     * Creates the plugin through its no-argument constructor; if that fails the stack trace is
     * printed and nothing is registered for the provider.
     */
    private <T extends Plugin> void registerInternalPlugin(String provider, Class<T> classType)
    {
        try {
            registerPlugin(provider, classType.newInstance());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces rather than duplicates: an incoming auth plugin evicts the provider's existing auth
     * plugin, and an invite plugin evicts the existing invite plugin; other kinds sit side by
     * side. The new plugin always goes at the end of the list.
     */
    public void registerPlugin(String provider, Plugin plugin)
    {
        List<Plugin> providerPlugins = plugins.get(provider);
        if(providerPlugins == null)
        {
            providerPlugins = new ArrayList<Plugin>(0);
            plugins.put(provider, providerPlugins);
        }

        // Remove Plugins of same type
        for(Plugin p : providerPlugins)
        {
            // Both are Auth Plugins?
            if(AuthPlugin.class.isInstance(p) && AuthPlugin.class.isInstance(plugin))
            {
                // The break straight after remove is required, because continuing the for-each
                // over a list just modified would throw ConcurrentModificationException; it also
                // means only the first matching plugin is evicted.
                providerPlugins.remove(p);
                break;
            }

            // Both are Invite Plugins?
            if(InvitePlugin.class.isInstance(p) && InvitePlugin.class.isInstance(plugin))
            {
                providerPlugins.remove(p);
                break;
            }
        }

        providerPlugins.add(plugin);
    }

    /**
     * Returns the first plugin in the provider's list that is an instance of classType, or null
     * when the provider is unknown or has no such plugin.
     */
    public <T extends Plugin> T findPluginForProvider(String provider, Class<T> classType)
    {
        List<Plugin> providerPlugins = plugins.get(provider);
        if(providerPlugins != null)
        {
            for(Plugin plugin : providerPlugins)
            {
                if(classType.isInstance(plugin))
                {
                    return classType.cast(plugin);
                }
            }
        }

        return null;
    }

    /**
     * Runs on a new thread and returns at once, so callback.onComplete is invoked on that
     * background thread, not the caller's.
     */
    public void clearIdentity(final Context context, final AuthPlugin.ClearIdentityObserver callback)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One count per provider: each one is counted down either by its auth plugin's
                // completion or directly when it has none. With no providers the count is zero and
                // await returns at once.
                final CountDownLatch latch = new CountDownLatch(PluginManager.this.plugins.size());
                AuthPlugin.ClearIdentityObserver clearIdentityObserver = new AuthPlugin.ClearIdentityObserver() {
                    @Override
                    public void onComplete() {
                        latch.countDown();
                    }
                };

                for(Map.Entry<String, List<Plugin>> entry : PluginManager.this.plugins.entrySet()) {
                    AuthPlugin authPlugin = PluginManager.this.findPluginForProvider(entry.getKey(), AuthPlugin.class);
                    if(authPlugin != null) {
                        // All auth plugins share one observer, and each completion takes one count
                        // off the latch.
                        authPlugin.clearIdentity(context, clearIdentityObserver);
                    } else {
                        latch.countDown();
                    }
                }

                try {
                    // An interrupt is swallowed, so the callback below still runs even if some
                    // plugins have not finished.
                    latch.await();
                } catch (InterruptedException e) {
                }

                if(callback != null)
                    callback.onComplete();
            }
        });
        thread.start();
    }

    /**
     * Collects every plugin of the given type that reports itself available on this device, across
     * all providers, then sorts them with the display-order comparator.
     */
    public <T extends Plugin> List<T> getPluginsForType(Context context, Class<T> classType)
    {
        List<T> availablePlugins = new ArrayList<T>();

        Set<String> providers = plugins.keySet();
        for(String provider : providers)
        {
            for(Plugin plugin : plugins.get(provider))
            {
                if(classType.isInstance(plugin))
                {
                    if(plugin.isAvailableForDevice(context))
                    {
                        availablePlugins.add(classType.cast(plugin));
                    }
                }
            }
        }

        // sort plugins
        Collections.sort(availablePlugins, comparator);

        return availablePlugins;
    }

    /**
     * Unlike getPluginsForType, the result is not sorted and follows the map's iteration order. A
     * provider appears once per matching available plugin, so a broad classType can list it twice.
     */
    public <T> String[] getPluginProvidersForType(Context context, Class<T> classType)
    {
        List<String> pluginConstants = new ArrayList<String>();

        Set<String> providers = plugins.keySet();
        for(String provider : providers)
        {
            for(Plugin plugin : plugins.get(provider))
            {
                if(classType.isInstance(plugin))
                {
                    if(plugin.isAvailableForDevice(context))
                    {
                        pluginConstants.add(provider);
                    }
                }
            }
        }

        return pluginConstants.toArray(new String[pluginConstants.size()]);
    }

    /**
     * Finds the provider whose list holds the plugin, using its equals, and returns an empty
     * string rather than null when none does.
     */
    public String getProviderForPlugin(Plugin plugin)
    {
        for(String provider : plugins.keySet())
        {
            if(plugins.get(provider).contains(plugin))
            {
                return provider;
            }
        }

        return "";
    }

    /**
     * For each invite provider from the game info: when it has properties, a new intent-based
     * invite plugin replaces any invite plugin registered under that key; otherwise the
     * already-registered one (such as email or sms) is looked up. A JSONException from
     * availableFields ends the loop, and providers handled before it stay registered.
     */
    public void registerInvitePlugins(CheckGameInfo checkGameInfo) throws JSONException {
        final GameBasic game = checkGameInfo.game;
        ResourceFactory<InviteProvider> inviteProviders = checkGameInfo.inviteProviders;
        for(InviteProvider inviteProvider : inviteProviders) {
            InvitePlugin invitePlugin;
            if(inviteProvider.properties != null) {
                JSONObject properties = inviteProvider.properties;
                // optString gives an empty string for a missing key, which is why the intent code
                // below tests isEmpty as well as null.
                final String action = properties.optString("action");
                final String packageName = properties.optString("packageName");
                final String className = properties.optString("className");
                final String contentType = properties.optString("contentType");
                final String data = properties.optString("data");
                final List<String> availableFields = new ArrayList<String>();
                final JSONArray availableFieldsJsonArray;
                if((availableFieldsJsonArray = properties.optJSONArray("availableFields")) != null) {
                    for(int i = 0; i < availableFieldsJsonArray.length(); i++) {
                        availableFields.add(availableFieldsJsonArray.getString(i));
                    }
                }

                // Captures the parsed properties and the game, so each send builds a new Intent
                // from values fixed at registration time.
                invitePlugin = new InvitePlugin() {
                    @Override
                    public boolean isAvailableForDevice(Context context) {
                        // Availability depends only on whether the configured package is
                        // installed.
                        return PluginUtils.isPackageInstalled(packageName, context);
                    }

                    @Override
                    public void inviteFriends(Context context, String inviteSubject, String inviteText, Bitmap inviteImage, InviteFriendsObserver callback) {
                        final Intent intent = new Intent(action);
                        // An explicit class targets one activity; a package alone lets the system
                        // choose among that package's activities that handle the action.
                        if(packageName != null && !packageName.isEmpty()) {
                            if(className != null && !className.isEmpty()) {
                                intent.setClassName(packageName, className);
                            } else {
                                intent.setPackage(packageName);
                            }
                        }

                        // The subject and text are first filled with game and user values, then
                        // encoded. For example, a text "Play [APP_NAME]" with display name "Chess"
                        // becomes "Play Chess" before it is URL-encoded into the URI.
                        if(data != null && !data.isEmpty()) {
                            String uriString = data;
                            // The subject and text go into the data URI URL-encoded, while the extras
                            // below carry them raw.
                            uriString = uriString.replace("[APP_INVITE_SUBJECT]", Utilities.urlEncode(formatInviteString(context, game, inviteSubject)));
                            uriString = uriString.replace("[APP_INVITE_TEXT]", Utilities.urlEncode(formatInviteString(context, game, inviteText)));
                            intent.setData(Uri.parse(uriString));
                        }

                        if(contentType != null && !contentType.isEmpty()) {
                            intent.setType(contentType);
                        }

                        // Extras are added only for the field names the server listed, and they
                        // hold the subject and text exactly as passed in, without placeholder
                        // filling.
                        if(availableFields.contains("EXTRA_SUBJECT")) {
                            intent.putExtra(Intent.EXTRA_SUBJECT, inviteSubject);
                        }

                        if(availableFields.contains("EXTRA_TEXT")) {
                            intent.putExtra(Intent.EXTRA_TEXT, inviteText);
                        }

                        if(availableFields.contains("EXTRA_STREAM")) {
                            intent.putExtra(Intent.EXTRA_STREAM, Utilities.getUriForBitmap(context, inviteImage));
                        }

                        // onClicked only means the activity was started, not that an invite was
                        // sent; any exception from the launch goes to onError instead.
                        try {
                            context.startActivity(intent);
                            if(callback != null) {
                                callback.onClicked();
                            }
                        } catch (Exception e) {
                            if(callback != null) {
                                callback.onError(e);
                            }
                        }
                    }
                };

                // Registered on the singleton, so the new plugin replaces any invite plugin
                // already registered for this provider key.
                PluginManager.getInstance().registerPlugin(inviteProvider.provider, invitePlugin);
            } else {
                // Without properties no plugin is created, so an unregistered provider key leaves
                // invitePlugin null and the provider is skipped.
                invitePlugin = PluginManager.getInstance().findPluginForProvider(inviteProvider.provider, InvitePlugin.class);
            }

            // Server values overwrite the plugin's metadata and enable it, which also applies to
            // the built-in email and sms plugins.
            if(invitePlugin != null) {
                invitePlugin.setTitle(Localisation.getLocalisedString(inviteProvider.title));
                invitePlugin.setDescription(Localisation.getLocalisedString(inviteProvider.description));
                invitePlugin.setEnabled(true);
                invitePlugin.setImageUrl(inviteProvider.imageUrl);
                invitePlugin.setDisplayOrder(inviteProvider.displayOrder);
                invitePlugin.setInviteSubject(inviteProvider.inviteSubject);
                invitePlugin.setInviteText(inviteProvider.inviteText);
                invitePlugin.setInviteImageUrl(inviteProvider.inviteImageUrl);

                // fetch image for provider
                if(!TextUtils.isEmpty(inviteProvider.inviteImageUrl)) {
                    // The invite image is requested here with no observer attached, so nothing
                    // uses the result at this point.
                    GetImage getImage = new GetImage(inviteProvider.inviteImageUrl, 0, 0);
                    OperationHandler.getInstance().sendOperation(getImage);
                }
            }
        }
    }

    /**
     * Null subject, text and image make sendInvite use the plugin's or the game's defaults.
     */
    public void sendDefaultInvite(final Context context, final InvitePlugin plugin, final InvitePlugin.InviteFriendsObserver inviteFriendsObserver) {
        sendInvite(context, plugin, null, null, null, inviteFriendsObserver);
    }

    /**
     * Runs in two async steps, a game info check and then an image fetch, before inviteFriends is
     * called. Any non-null argument from the caller is passed through unchanged, while a null one
     * is replaced by a default.
     */
    public void sendInvite(final Context context, final InvitePlugin plugin, final String subject, final String text, final Bitmap image, final InvitePlugin.InviteFriendsObserver inviteFriendsObserver) {
        CheckGameInfo checkGameInfo = new CheckGameInfo();
        checkGameInfo.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                final GameBasic game = ((CheckGameInfo) operation).game;

                final String defaultSubject;
                // An empty plugin subject falls back to the game's localised subject; either way
                // the placeholders are filled.
                if(TextUtils.isEmpty(plugin.getInviteSubject())) {
                    defaultSubject = formatInviteString(context, game, Localisation.getLocalisedString(game.getInviteSubject()));
                } else {
                    defaultSubject = formatInviteString(context, game, plugin.getInviteSubject());
                }
                final String defaultText;
                if(TextUtils.isEmpty(plugin.getInviteText())) {
                    defaultText = formatInviteString(context, game, Localisation.getLocalisedString(game.getInviteText()));
                } else {
                    defaultText = formatInviteString(context, game, plugin.getInviteText());
                }

                // Uses the plugin's image URL, or the game's invite image when the plugin has
                // none.
                GetImage getImage = new GetImage(TextUtils.isEmpty(plugin.getInviteImageUrl()) ? game.getInviteImage() : plugin.getInviteImageUrl(), 0, 0);
                getImage.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // A caller-supplied image wins; otherwise the fetched bitmap is used.
                        plugin.inviteFriends(context, subject == null ? defaultSubject : subject, text == null ? defaultText : text, image == null ? ((GetImage)operation).bitmap : image, inviteFriendsObserver);
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        // When the image fetch fails, the invite still goes out, with the caller's
                        // image, which is null for default invites.
                        plugin.inviteFriends(context, subject == null ? defaultSubject : subject, text == null ? defaultText : text, image, inviteFriendsObserver);
                    }
                });
                OperationHandler.getInstance().sendOperation(getImage);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // If the game info cannot be fetched, the invite fails with an error.
                Log.w("Plugin Manager", "Unable to retrieve the invitation token, please check your configuration in the developer portal.");
                if(inviteFriendsObserver != null) {
                    inviteFriendsObserver.onError(new Exception("Unable to retrieve the invitation token."));
                }
            }
        });
        OperationHandler.getInstance().sendOperation(checkGameInfo);
    }

    /**
     * Fills placeholders with raw values, without URL-encoding.
     */
    private String formatInviteString(Context context, GameBasic game, String text) {
        return formatInviteString(context, game, text, false);
    }

    /**
     * text must be non-null. urlEncode encodes only the values put in for the placeholders.
     */
    private String formatInviteString(Context context, GameBasic game, String text, boolean urlEncode) {
        //APP_ICON_URL
        text = text.replace("[APP_ICON_URL]", urlEncode ? Utilities.urlEncode(game.getAvatar()) : game.getAvatar());
        //APP_NAME
        text = text.replace("[APP_NAME]", urlEncode ? Utilities.urlEncode(game.getDisplayName()) : game.getDisplayName());
        //APP_PACKAGE_NAME
        text = text.replace("[APP_PACKAGE_NAME]", urlEncode ? Utilities.urlEncode(context.getPackageName()) : context.getPackageName());
        //APP_INVITE_URL
        if(text.contains("[APP_INVITE_URL]")) {
            String url;
            // A signed-in user gets their own invite URL and everyone else gets the game's. The
            // entity's basic data is cast to UserBasic, so any other type would throw
            // ClassCastException here.
            Entity user = UserSession.getInstance().getUser();
            if (user == null) {
                url = game.getInviteUrl();
            } else {
                url = ((UserBasic) user.getEntityBasic()).getInviteUrl();
            }

            text = text.replace("[APP_INVITE_URL]", urlEncode ? Utilities.urlEncode(url) : url);
        }
        //USER_NAME
        if(text.contains("[USER_NAME]")) {
            String userName;
            Entity user = UserSession.getInstance().getUser();
            // With no session user, [USER_NAME] is replaced by an empty string rather than left in
            // the text.
            if (user == null) {
                userName = "";
            } else {
                userName = user.getEntityBasic().getDisplayName();
            }

            text = text.replace("[USER_NAME]", urlEncode ? Utilities.urlEncode(userName) : userName);
        }
        return text;
    }
}
