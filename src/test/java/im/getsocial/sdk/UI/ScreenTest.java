package im.getsocial.sdk.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.MultiTextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen frame as a host and a player use it: pages, their title in the header, a screenshot
 * of the game under them, Back, and close/restore, with the host's layer listener told.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private final Game game = new Game();
    private int opened, closed;
    private final List<View> drawn = new ArrayList<View>();

    @Test
    public void pagesShowTheirTitleGoBackAndComeBackAfterClose() {
        game.getSocial.setOnLayerStateChangedListener(new GetSocial.OnLayerStateChangedListener() {
            @Override
            public void onOpen() {
                opened++;
            }

            @Override
            public void onClose() {
                closed++;
            }
        });
        View scene = new View(game.activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawn.add(this);
            }
        };
        ((ViewGroup) game.activity.findViewById(android.R.id.content)).addView(scene, 0);
        ContentView first = page("First");
        ContentView second = page("Second");
        GetSocial.getController().showContentView(first);
        GetSocial.getController().showContentView(second);
        settle();
        assertEquals("Second", title());
        assertEquals(1, opened);

        // a screenshot shows the game's view, not the screen over it, at the window's size
        drawn.clear();
        View decor = game.activity.getWindow().getDecorView();
        game.getSocial.takeScreenshot(shot -> assertEquals(decor.getHeight(), shot.getHeight()));
        assertEquals(Arrays.asList(scene), drawn);

        // closed by the host, then restored with the same pages
        game.getSocial.close();
        settle();
        assertEquals(1, closed);
        assertEquals(Collections.emptyList(), game.views(ContentView.class));
        game.getSocial.open(GetSocial.VIEW_CURRENT);
        settle();
        assertEquals(2, opened);
        assertEquals(Arrays.asList(first, second), game.views(ContentView.class));
        assertEquals("Second", title());

        // Back pops the top page; Back on the last page closes the screen
        assertTrue(game.getSocial.handleBackButtonPressed());
        settle();
        assertEquals(Arrays.asList(first), game.views(ContentView.class));
        assertEquals("First", title());
        assertTrue(game.getSocial.handleBackButtonPressed());
        settle();
        assertEquals(2, closed);
        assertEquals(Collections.emptyList(), game.views(ContentView.class));
        // with no screen the host handles Back itself
        assertFalse(game.getSocial.handleBackButtonPressed());

        // in the popup layer (a window over the game) the device's Back reaches the screen too
        game.getSocial.enablePopupWindowLayer();
        new Game();
        first = page("First");
        second = page("Second");
        GetSocial.getController().showContentView(first);
        GetSocial.getController().showContentView(second);
        settle();
        assertEquals(3, opened);
        // Back reaches the screen whichever view in the window has focus
        EditText text = new EditText(game.activity);
        second.addView(text);
        assertTrue(text.requestFocus());
        View window = first.getRootView();
        back(window);
        settle();
        assertTrue(first.isAttachedToWindow());
        assertFalse(second.isAttachedToWindow());
        back(window);
        settle();
        assertEquals(3, closed);
        assertFalse(first.isAttachedToWindow());

        // the host turns the popup layer off: the game's next activity shows pages in its own layer
        game.getSocial.getConfiguration().set("usePopUpWindowLayer", false);
        Game next = new Game();
        ContentView third = page("Third");
        GetSocial.getController().showContentView(third);
        settle();
        assertEquals(Arrays.asList(third), next.views(ContentView.class));
    }

    /** Delivers Back as a window's input stages do: before the keyboard, then to the views. */
    private static void back(View window) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!window.dispatchKeyEventPreIme(event)) {
                window.dispatchKeyEvent(event);
            }
        }
    }

    private ContentView page(String title) {
        ContentView page = new ContentView(game.activity) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                drawn.add(this);
                super.dispatchDraw(canvas);
            }
        };
        page.setTitle(title);
        return page;
    }

    private String title() {
        return game.views(MultiTextView.class).get(0).getText().toString();
    }

    /** Lets slides (128 ms a page) and the close (200 ms) run to their end, frame by frame. */
    private static void settle() {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
