package im.getsocial.sdk.UI;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// This class is responsible for arranging all UI layers so that they are drawn in proper order.
public class Controller {

    private Activity activity;

    private LayerView layerView;
    private LayerPopupWindow layerPopupWindow;
    private boolean usePopupWindowLayer;
    private boolean open;

    private ArrayList<ContentView> restorableContent;

    /**
     * Must be called before post, show or close, because those use layerView without a null check.
     */
    public void addToActivity(Activity activity) {

        // The Controller is attached only once per activity, repeated calls for the same activity are ignored.
        if (activity == this.activity) {
            return;
        }
        this.activity = activity;
        // Layers of the previous activity are disposed before new ones are built, so nothing stays
        // attached to the old activity.
        if (layerView != null) {
            layerView.dispose();
            layerView = null;
        }

        if (layerPopupWindow != null) {
            layerPopupWindow.dispose();
            layerPopupWindow = null;
        }

        layerView = new LayerView(activity);
        // The hint is cast to boolean, so it must be stored as a Boolean when present.
        Object usePopupWindowLayer = GetSocial.getInstance().getConfiguration().get("usePopUpWindowLayer");
        this.usePopupWindowLayer = usePopupWindowLayer != null && (boolean) usePopupWindowLayer;
        if (this.usePopupWindowLayer) {
            this.layerPopupWindow = new LayerPopupWindow(activity);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void post(Runnable runnable) {
        layerView.root.post(runnable);
    }

    public boolean isOurLayerView(View view) {
        return view == layerView.root;
    }

    private Screen getScreen() {
        Layer preferredLayer = getLayer(usePopupWindowLayer);
        return preferredLayer.getScreen();
    }

    private Layer getLayer(boolean usePopupWindowLayer) {
        return !usePopupWindowLayer ? layerView : layerPopupWindow;
    }

    void invalidateLayerPopupWindow(View view) {
        if (layerPopupWindow != null) {
            layerPopupWindow.invalidate(view);
        }
    }

    /**
     * Closes screen with social bar. The close action is posted to the screen's UI thread.
     *
     * @param forever whether you want to recreate all views next time when social bar opens. If true
     *                then the screen is closed for good. Otherwise screen content views are
     *                extracted and kept by the controller, so that the previous state can be
     *                recovered with {@link #restoreScreen()}.
     */
    public void close(final boolean forever) {
        final Screen screen = getScreen();
        if (screen != null) {
            screen.root.post(new Runnable() {
                @Override
                public void run() {
                    // Content is extracted before close so that restoreScreen can bring it back.
                    if (!forever) {
                        restorableContent = screen.extractContent();
                    }
                    screen.close(forever);
                }
            });
        }
    }

    public boolean canRestore() {
        return restorableContent != null;
    }

    /**
     * Only valid when canRestore() is true. Each view is detached from its old parent first,
     * because a view with a parent cannot be added again.
     */
    public void restoreScreen() {
        for (ContentView contentView : restorableContent) {
            if (contentView.getParent() != null) {
                ((ViewGroup)contentView.getParent()).removeView(contentView);
            }
            showContentView(contentView);
        }
        restorableContent = null;
    }

    public void showContentView(ContentView contentView) {

        Layer preferredLayer = getLayer(usePopupWindowLayer);
        Screen screen = preferredLayer.getScreen();
        // The first content view creates the screen and fires the open event. The screen goes in
        // at index 0, so custom views added later stay above it.
        if (screen == null) {
            screen = new Screen(activity);
            preferredLayer.setScreen(screen);
            preferredLayer.addView(screen.root, 0);
            notifyOnLayerStateChangedListeners();
            if (usePopupWindowLayer) {
                // The popup is shown only once it has a child, so it is refreshed here, anchored
                // to the activity layer.
                layerPopupWindow.invalidate(layerView.root);
            }
            doAnalytics(contentView);
        }

        screen.addContentView(contentView);
    }

    /**
     * Removes a view of the current content from the screen.
     *
     * @return true if there was a screen to remove the content view from.
     */
    public boolean removeContentView() {
        Screen screen = getScreen();
        if (screen != null) {
            screen.removeContentView();
        }
        return screen != null;
    }

    void removeScreen(Screen screen, boolean forever) {
        // If the activity layer does not hold the screen, it is assumed to be in the popup layer,
        // which is null when no popup is used.
        Layer layer = layerView.getScreen() == screen ? layerView : layerPopupWindow;
        if (layer != null) {
            if (forever) {
                screen.onDispose();
            }
            layer.removeView(screen.root);
            layer.setScreen(null);
            notifyOnLayerStateChangedListeners();

            if (usePopupWindowLayer) {
                layerPopupWindow.removeSelf();
            }
            doAnalytics(null);
        }
    }

    public void addCustomView(View view) {
        getLayer(usePopupWindowLayer).addView(view);
        notifyOnLayerStateChangedListeners();
    }

    public void removeCustomView(View view) {
        getLayer(usePopupWindowLayer).removeView(view);
        notifyOnLayerStateChangedListeners();
    }

    /**
     * Allows to add views to parent Layer (Activity root layer or over all overlays).
     *
     * @param view                       View to be added.
     * @param usePopupWindowLayerOverride Layer to be used.
     */
    public void addCustomView(View view, boolean usePopupWindowLayerOverride) {
        getLayer(usePopupWindowLayerOverride).addView(view);
        notifyOnLayerStateChangedListeners();
    }

    /**
     * Allows to remove views from parent Layer (Activity root layer or over all overlays).
     *
     * @param view                       View to be removed.
     * @param usePopupWindowLayerOverride Layer to be used.
     */
    public void removeCustomView(View view, boolean usePopupWindowLayerOverride) {
        getLayer(usePopupWindowLayerOverride).removeView(view);
        notifyOnLayerStateChangedListeners();
    }

    private void doAnalytics(ContentView contentView) {
        if (contentView != null) {

            try {
                JSONObject data = new JSONObject();
                data.put("source", contentView.getNameForAnalytics());
                Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_OPEN, data);
            } catch (JSONException e) {
                Log.e("Controller", e, "Unable to track SOCIAL_BAR_OPEN event");
            }

        } else {
            Bus.getInstance().fireEvent(Event.Type.SOCIAL_BAR_CLOSE);
        }
    }

    private ArrayList<GetSocial.OnLayerStateChangedListener> onLayerStateChangedListeners = new ArrayList<GetSocial.OnLayerStateChangedListener>();

    public void addOnLayerStateChangedListener(GetSocial.OnLayerStateChangedListener onLayerStateChangedListener) {
        onLayerStateChangedListeners.add(onLayerStateChangedListener);
    }

    public void removeOnLayerStateChangedListener(GetSocial.OnLayerStateChangedListener onLayerStateChangedListener) {
        onLayerStateChangedListeners.remove(onLayerStateChangedListener);
    }

    private void notifyOnLayerStateChangedListeners() {

        // A copy lets listeners add or remove themselves during the callbacks.
        ArrayList<GetSocial.OnLayerStateChangedListener> onLayerStateChangedListenersCopy = new ArrayList<GetSocial.OnLayerStateChangedListener>(onLayerStateChangedListeners);

        // The open flag makes onOpen and onClose fire only when the preferred layer's child count
        // changes between 0 and non-zero.
        if (!open && getLayer(usePopupWindowLayer).getChildCount() > 0) {
            open = true;
            for (GetSocial.OnLayerStateChangedListener onLayerStateChangedListener : onLayerStateChangedListenersCopy) {
                onLayerStateChangedListener.onOpen();
            }
        } else if (open && getLayer(usePopupWindowLayer).getChildCount() == 0) {
            open = false;
            for (GetSocial.OnLayerStateChangedListener onLayerStateChangedListener : onLayerStateChangedListenersCopy) {
                onLayerStateChangedListener.onClose();
            }
        }
    }

    /**
     * Both layers can hold a screen, so both are told.
     */
    public void onNetworkStateChanged(boolean connected) {
        if (layerView.getScreen() != null) {
            layerView.getScreen().onNetworkStateChanged(connected);
        }
        if (layerPopupWindow != null && layerPopupWindow.getScreen() != null) {
            layerPopupWindow.getScreen().onNetworkStateChanged(connected);
        }
    }
}
