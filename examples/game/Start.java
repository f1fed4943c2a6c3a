/*
 * Runs the example host (GameActivity) under Robolectric, as a phone would: starts the backend
 * and chat stand-ins on this machine, launches the game with the view named by -Dview
 * (activities, chat, notifications, invite), prints the view shown and writes a PNG of the window
 * to -Dpng. mvn -q test -Dtest=Start -Dview=activities -Dpng=/tmp/window.png
 */
package game;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.LoadingIndicator;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Game.startServers();
        Application app = RuntimeEnvironment.getApplication();
        // the phone has an e-mail app and an SMS app, which the invite view offers
        Game.addMessagingApps(app);
        Intent launch = new Intent(app, GameActivity.class).putExtra("view", System.getProperty("view", "activities"));
        final View window = Robolectric.buildActivity(GameActivity.class, launch).setup().get().getWindow().getDecorView();

        Game.waitFor("the view", () -> Game.find(window, ContentView.class) != null);
        Game.waitFor("the view's content", () -> !loading(window));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ContentView shown = Game.find(window, ContentView.class);
        System.out.println("view shown: " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\"");

        clearAnimations(window);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
    }

    /**
     * True while a loading indicator shows on screen.
     */
    private static boolean loading(View view) {
        if (view instanceof LoadingIndicator) {
            return view.isShown() && view.getGlobalVisibleRect(new Rect());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clearAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
