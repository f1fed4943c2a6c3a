/*
 * Puts the SDK's layer in a full-size focusable PopupWindow over the activity; views go into root,
 * and invalidate shows and fits the popup over an anchor view's visible area once root has
 * children.
 */
package im.getsocial.sdk.UI;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;

public class LayerPopupWindow extends Layer {

    private RelativeLayout root;
    private PopupWindow popupWindow;

    public LayerPopupWindow(Activity activity) {

        // The popup is focusable and takes key events away from the activity, so Back is routed to
        // GetSocial here, whichever view inside has focus, before the popup's own frame, which
        // would dismiss the window on Back.
        this.root = new RelativeLayout(activity) {
            @Override
            public boolean dispatchKeyEventPreIme(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return GetSocial.getInstance().handleBackButtonPressed();
                }
                return super.dispatchKeyEventPreIme(event);
            }
        };

        // The last argument makes the popup focusable, which is why key events reach root instead
        // of the activity.
        popupWindow = new PopupWindow(root, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, true);
        popupWindow.getContentView().setFocusable(true);
        popupWindow.getContentView().setFocusableInTouchMode(true);
        // 0 turns off the window's show and dismiss animations.
        popupWindow.setAnimationStyle(0);
        // Lets the popup be positioned and sized past the screen edges without clipping.
        popupWindow.setClippingEnabled(false);
    }

    @Override
    public void removeSelf() {
        popupWindow.dismiss();
    }

    @Override
    public void addView(View view) {
        root.addView(view);
    }

    @Override
    public void addView(View view, int index) {
        root.addView(view, index);
    }

    @Override
    public void removeView(View view) {
        root.removeView(view);
    }

    @Override
    public int getChildCount() {
        return root.getChildCount();
    }

    /**
     * Does nothing while root is empty. Otherwise the popup is shown anchored to view, then moved
     * and resized to the view's visible display frame, the part of its window not covered by
     * system decorations.
     */
    void invalidate(View view) {
        if (root.getChildCount() > 0) {
            Rect rectangle = new Rect();
            view.getWindowVisibleDisplayFrame(rectangle);
            popupWindow.showAsDropDown(view);
            popupWindow.update(rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        }
    }
}
