/*
 * Adds a full-size RelativeLayout on top of the activity's content to hold the SDK's views, and
 * forwards layer calls to it; resizes of that layout make the controller re-fit the popup layer.
 */
package im.getsocial.sdk.UI;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.GetSocial;

public class LayerView extends Layer {

    RelativeLayout root;

    public LayerView(Activity activity) {
        this.root = new RelativeLayout(activity);
        // Clears the flag that lets a layout skip drawing, so this view's own draw pass runs.
        this.root.setWillNotDraw(false);

        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void removeSelf() {
        ((ViewGroup)root.getParent()).removeView(root);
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
     * onSizeChanged reports each resize to the controller, which re-fits the popup window to this
     * view's new visible frame when a popup layer exists.
     */
    public class RelativeLayout extends android.widget.RelativeLayout {

        public RelativeLayout(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            GetSocial.getController().invalidateLayerPopupWindow(this);
        }
    }
}
