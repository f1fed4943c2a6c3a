/*
 * Holds the UI settings the SDK's views read, all keyed by string id: free-form hints, scaling
 * values, dimensions, colors and images sharing one drawable map, and text styles. clear() must
 * run before any other accessor, since it is the only place the maps are created; it resets every
 * value and then calls DefaultConfiguration.load with the application context. Setters that write
 * into the maps notify the registered listeners, while the scale, window-size and base-path
 * setters only store their value. beginTransaction and endTransaction bracket a batch of setters
 * so that listeners hear once, when the outermost transaction ends.
 */
package im.getsocial.sdk.UI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Configuration {

    /**
     * An interface for notifications when the configuration changed.
     */
    public interface OnConfigurationChangedListener {

        /**
         * Called when the configuration changed.
         *
         * @param configuration new configuration object
         */
        void onConfigurationChanged(Configuration configuration);
    }

    /**
     * Default folder for the fallback image lookup in getBitmap; clear() puts it back into
     * basePathForImages.
     */
    private final static String BASE_PATH_FOR_IMAGES = "/assets/getsocial/";
    /**
     * Backs set and get; values are stored untyped, so readers such as getAnimationStyle check the
     * type themselves and fall back to 0.
     */
    private Map<String, Object> generic; // generic ui hints like: foo->true, bar=13 etc.
    private int scaleMode;
    private float scaleFactor; // acts as a multiplicator
    private int preferredWindowWidth;
    private int preferredWindowHeight;
    /**
     * Read only through getDimension, which decides from the stored flag whether to scale the
     * value.
     */
    private Map<String, Dimension> dimensions; // special case: dimension can be added to configuration in pixel (prescaled)
    private String basePathForImages; // BASE_PATH_FOR_IMAGES can be replaced with setBasePathForImages
    /**
     * Holds per id either an Integer color, a ResourceId or a String asset path, so setting one
     * kind for an id replaces any other kind stored under it.
     */
    private Map<String, Object> drawables;

    private Map<String, TextStyle> textStyles;

    /**
     * Replaces each map with a new one and fires no notification; registered listeners and the
     * transaction counter are kept.
     */
    public void clear() {
        generic = new HashMap<String, Object>();
        scaleMode = 0;
        scaleFactor = 1.0f;
        preferredWindowWidth = 0;
        preferredWindowHeight = 0;
        dimensions = new HashMap<String, Dimension>();
        basePathForImages = BASE_PATH_FOR_IMAGES;
        drawables = new HashMap<String, Object>();
        textStyles = new HashMap<String, TextStyle>();
        DefaultConfiguration.load(GetSocial.getInstance().getApplicationContext());
    }

    public void set(String id, Object value) {
        generic.put(id, value);
        onConfigurationChanged();
    }

    public Object get(String id) {
        return generic.get(id);
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setPreferredWindowWidth(int preferredWindowWidth) {
        this.preferredWindowWidth = preferredWindowWidth;
    }

    public void setPreferredWindowHeight(int preferredWindowHeight) {
        this.preferredWindowHeight = preferredWindowHeight;
    }

    public void setDimension(String id, float dimension) {
        setDimension(id, dimension, false);
    }

    /**
     * With prescaled true the value is taken as pixels and getDimension returns it without
     * scaling.
     */
    public void setDimension(String id, float dimension, boolean prescaled) {
        dimensions.put(id, new Dimension(dimension, prescaled));
        onConfigurationChanged();
    }

    public int getPreferredWindowWidth() {
        return preferredWindowWidth;
    }

    public int getPreferredWindowHeight() {
        return preferredWindowHeight;
    }

    /**
     * Returns 0 for an unknown id. A prescaled value is truncated toward zero, so 12.7 becomes 12;
     * any other value is handed to scaler.scale.
     */
    public int getDimension(String id, Utilities.Scaler scaler) {
        Dimension dimension = dimensions.get(id);
        if (dimension == null) {
            return 0;
        }
        return dimension.prescaled ? (int) dimension.dimension : scaler.scale(dimension.dimension);
    }

    public void setBasePathForImages(String basePathForImages) {
        this.basePathForImages = basePathForImages;
    }

    public void setColor(String id, int color) {
        drawables.put(id, color);
        onConfigurationChanged();
    }

    public void setImageResource(String id, int resourceId) {
        // Wrapped in ResourceId so getBitmap can tell a resource id from a color, as both are
        // plain ints in the same map.
        drawables.put(id, new ResourceId(resourceId));
        onConfigurationChanged();
    }

    /**
     * Set path to image. Note that this path expects image to be inside assets folder
     */
    public void setImagePath(String id, String path) {
        drawables.put(id, path);
        onConfigurationChanged();
    }

    /**
     * Returns 0 when the id is missing or holds an image resource or path instead of a color.
     */
    public int getColor(String id) {

        Object value = drawables.get(id);
        if (value == null || !(value instanceof Integer)) {
            return 0;
        }

        return (Integer) value;
    }

    /**
     * A color takes precedence; otherwise getBitmap is tried, and when it yields null the result
     * is a ColorDrawable of 0, so this method does not return null.
     */
    public Drawable getDrawable(String id) {

        Object drawableData = drawables.get(id);
        if (drawableData instanceof Integer) {
            return new ColorDrawable((Integer) drawableData);
        }

        Bitmap bitmap = getBitmap(id);
        if (bitmap != null) {
            return new BitmapDrawable(GetSocial.getController().getActivity().getResources(), bitmap);
        }

        return new ColorDrawable(0);
    }

    /**
     * Resource ids are decoded with the current activity's resources and String paths are loaded
     * as assets. Anything else, including a color or a missing id, falls back to basePathForImages
     * + id + ".png", so "close" with the default base path gives "/assets/getsocial/close.png".
     */
    public Bitmap getBitmap(String id) {

        Object value = drawables.get(id);
        if (value instanceof ResourceId) {
            return BitmapFactory.decodeResource(GetSocial.getController().getActivity().getResources(), ((ResourceId) value).resourceId);
        } else if (value instanceof String) {
            //custom image path
            return Utilities.getBitmapFromAsset((String) value);
        }

        return Utilities.getBitmapFromAsset(basePathForImages + id + ".png");
    }

    /**
     * Stored in the generic map, so it shares ids with set and get and notifies listeners like set
     * does.
     */
    public void setAnimationStyle(String id, int animationStyle) {
        set(id, animationStyle);
    }

    public int getAnimationStyle(String id) {
        Object value = get(id);
        if (value == null || !(value instanceof Integer)) {
            return 0;
        }
        return (Integer) value;
    }

    public void setTextStyle(String id, Typeface typeface, float textSize, int textColor) {
        // The shorter overloads pass zero for stroke color, stroke size and both stroke offsets.
        setTextStyle(id, typeface, textSize, textColor, 0, 0, 0, 0);
    }

    public void setTextStyle(String id, Typeface typeface, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset,
                             float strokeYOffset) {
        textStyles.put(id, new TextStyle(typeface, textSize, textColor, strokeColor, strokeSize, strokeXOffset, strokeYOffset));
        onConfigurationChanged();
    }

    public void setTextStyle(String id, String typefacePath, float textSize, int textColor) {
        setTextStyle(id, typefacePath, textSize, textColor, 0, 0, 0, 0);
    }

    public void setTextStyle(String id, String typefacePath, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset,
                             float strokeYOffset) {
        textStyles.put(id, new TextStyle(typefacePath, textSize, textColor, strokeColor, strokeSize, strokeXOffset, strokeYOffset));
        onConfigurationChanged();
    }

    public TextStyle getTextStyle(String id) {
        return textStyles.get(id);
    }

    private class ResourceId {

        private int resourceId;

        private ResourceId(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * Pairs a stored dimension with whether it is already in pixels.
     */
    private class Dimension {

        private float dimension;
        private boolean prescaled;

        private Dimension(float dimension, boolean prescaled) {
            this.dimension = dimension;
            this.prescaled = prescaled;
        }
    }


    // Configuration Transactions

    private ArrayList<OnConfigurationChangedListener> onConfigurationChangedListeners = new ArrayList<OnConfigurationChangedListener>();
    /**
     * Depth of open transactions; onConfigurationChanged notifies only at zero, so begin and end
     * calls must be balanced.
     */
    private int transactionCounter;

    /**
     * Adds an event listener which will be triggered when the configuration is changed by calling set*-methods.
     */
    public void addOnConfigurationChangedListener(OnConfigurationChangedListener onConfigurationChangedListener) {
        onConfigurationChangedListeners.add(onConfigurationChangedListener);
    }

    /**
     * Removes a configuration listener.
     */
    public void removeOnConfigurationChangedListener(OnConfigurationChangedListener onConfigurationChangedListener) {
        onConfigurationChangedListeners.remove(onConfigurationChangedListener);
    }

    /**
     * Begins a configuration transaction. OnConfigurationChanged listeners will not be notified until the transaction is ended.
     */
    public void beginTransaction() {
        transactionCounter++;
    }

    /**
     * Ends a configuration transaction. OnConfigurationChanged listeners will be notified once no transaction is open anymore.
     */
    public void endTransaction() {
        // Each end attempts a notification, even when nothing changed. With two nested begins, the
        // first end leaves the counter at 1 and stays silent, and the second reaches 0 and
        // notifies once.
        transactionCounter--;
        onConfigurationChanged();
    }

    private void onConfigurationChanged() {
        if (transactionCounter == 0) {
            // A copy is iterated, so a listener may add or remove listeners from its callback.
            for (OnConfigurationChangedListener onConfigurationChangedListener : new ArrayList<OnConfigurationChangedListener>(onConfigurationChangedListeners)) {
                onConfigurationChangedListener.onConfigurationChanged(this);
            }
        }
    }
}
