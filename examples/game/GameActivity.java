/*
 * Example host (the README's start command runs it): a Unity game's activity, through the Unity
 * stand-in. It does the host's part and no more: UnitySDKActivity forwards the lifecycle; the game
 * authenticates with its key, signs a player in when a view asks for one, hands Back to the SDK,
 * and opens the view named in its launch intent.
 */
package game;

import android.os.Bundle;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UnitySDKActivity;
import im.getsocial.sdk.plugins.AuthPlugin;
import im.getsocial.sdk.plugins.utils.AuthPluginUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GameActivity extends UnitySDKActivity {
    /** Characters 0-19 are the game's secret, 20-39 its guid. */
    static final String KEY = "examplesecret0000001" + "examplegame000000001";
    static final String[] VIEWS = {"activities", "chat", "notifications", "invite"};
    static final int[] VIEW_IDS = {GetSocial.VIEW_ACTIVITIES, GetSocial.VIEW_CHAT, GetSocial.VIEW_NOTIFICATIONS, GetSocial.VIEW_INVITE};
    private boolean started;

    @Override
    protected void onCreate(Bundle bundle) {
        // the Unity player's full-screen look
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        super.onCreate(bundle);
        final GetSocial getSocial = GetSocial.getInstance(this);
        getSocial.setUserIdentityObserver(identity -> System.out.println("identity: "
                + (identity == null ? "none" : identity.getDisplayName() + " (" + identity.getGuid() + ")")));
        // The game's own login: here a fixed player, verified on the game's provider.
        getSocial.setOnLoginRequestListener(() -> {
            Map<String, String> info = new HashMap<String, String>();
            info.put(AuthPluginUtils.KEY_EXTERNAL_USER_ID, "player-1");
            info.put("displayName", "Player One");
            getSocial.verifyUserIdentity("example", info, new AuthPlugin.VerifyIdentityObserver() {
                @Override
                public void onComplete() {
                    System.out.println("player verified");
                }

                @Override
                public void onError(Exception e) {
                    System.out.println("player not verified: " + e.getMessage());
                }
            });
        });
    }

    /**
     * The game starts once resumed: UnitySDKActivity has then queued GetSocial's resume on the UI
     * thread, which attaches the layer, so the view opened from the UI thread afterwards has it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (started) {
            return;
        }
        started = true;
        final int view = VIEW_IDS[Arrays.asList(VIEWS).indexOf(getIntent().getStringExtra("view"))];
        GetSocial.getInstance().authenticateGame(KEY, new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String data) {
                System.out.println("game authenticated");
                runOnUiThread(() -> GetSocial.getInstance().open(view));
            }

            @Override
            public void onFailure() {
                System.out.println("game authentication failed");
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!GetSocial.getInstance().handleBackButtonPressed()) {
            super.onBackPressed();
        }
    }
}
