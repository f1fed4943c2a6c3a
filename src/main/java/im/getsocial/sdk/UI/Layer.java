/*
 * Base for a surface that holds at most one Screen plus custom views; subclasses supply the view
 * container and how it is removed.
 */
package im.getsocial.sdk.UI;

import android.view.View;

public abstract class Layer {

    private Screen screen;

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /**
     * Disposes the screen, if any, and removes the layer.
     */
    public void dispose() {
        // The screen field stays set after dispose; only the subclass removal follows onDispose.
        if (screen != null) {
            screen.onDispose();
        }
        removeSelf();
    }

    public abstract void removeSelf();

    public abstract void addView(View view);

    public abstract void addView(View view, int index);

    public abstract void removeView(View view);

    public abstract int getChildCount();
}
