/*
 * Sends a Save through OperationHandler while the device reports no connectivity and the API URL
 * points at a port with no listener, and waits for the observer's onQueue. It then puts the real
 * URL back, makes the shadowed ConnectivityManager report a connected Wi-Fi network, broadcasts
 * the change and waits for the save to reach the backend. The URL is restored before that
 * broadcast so the resend goes to the real API.
 */
package im.getsocial.sdk.operation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.observers.QueueableOperationObserver;
import im.getsocial.sdk.operations.Save;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A save made while the server cannot be reached waits in the queue and is sent when the device
 * comes back online, here on Wi-Fi (a bigger network pool than the one it started with).
 */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

    @Test
    public void saveQueuedOfflineIsSentWhenOnline() throws Exception {
        Game game = new Game().authenticate().signIn("traveller", "Traveller");
        // Kept so the real API URL can be put back once the save is queued.
        String api = System.getProperty("getsocial.api");

        Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        offline.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        game.activity.sendBroadcast(offline);
        // Binding port 0 takes a free port, and closing it at once leaves that port with no
        // listener, so requests sent there fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("getsocial.api", "http://127.0.0.1:" + closed.getLocalPort() + "/api/v24/");

        // A one-element array, because the anonymous observer can only capture an effectively
        // final variable but must still set the flag.
        final boolean[] queued = new boolean[1];
        Save save = new Save();
        save.id = "";
        save.data = "saved in a tunnel";
        save.setObserver(new QueueableOperationObserver(true) {
            @Override
            protected void onQueue(OperationBase operation) {
                queued[0] = true;
            }

            // Success and failure are left empty: delivery is checked through waitForLastSave
            // instead.
            @Override
            protected void onSuccess(OperationBase operation) {
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        OperationHandler.getInstance().sendOperation(save);
        Game.waitFor("the save to be queued", () -> queued[0]);

        System.setProperty("getsocial.api", api);
        // The bare broadcast below carries no state of its own, so the shadow's active network is
        // set first for anything that queries ConnectivityManager.
        shadowOf((ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        game.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game.waitForLastSave("saved in a tunnel");
    }
}
