package im.getsocial.sdk.UI;

import android.graphics.Typeface;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.util.Log;

/**
 * A text look: typeface, size in design units, colour and an optional stroke (size 0 = none).
 * A typeface given as a path is loaded from the app's assets on first use.
 */
public class TextStyle {
    private Typeface typeface;
    private String typefacePath;
    private final float textSize;
    private final int textColor;
    private final int strokeColor;
    private final float strokeSize;
    private final float strokeXOffset;
    private final float strokeYOffset;

    public TextStyle(Typeface typeface, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        this.typeface = typeface;
        this.textSize = textSize;
        this.textColor = textColor;
        this.strokeColor = strokeColor;
        this.strokeSize = strokeSize;
        this.strokeXOffset = strokeXOffset;
        this.strokeYOffset = strokeYOffset;
    }

    public TextStyle(String typefacePath, float textSize, int textColor, int strokeColor, float strokeSize, float strokeXOffset, float strokeYOffset) {
        this((Typeface) null, textSize, textColor, strokeColor, strokeSize, strokeXOffset, strokeYOffset);
        this.typefacePath = typefacePath;
    }

    /**
     * Null when none was given or the font file cannot be loaded. A path may start with
     * "/assets/", which is left out when reading the assets.
     */
    public synchronized Typeface getTypeface() {
        if (typeface == null && typefacePath != null) {
            String path = typefacePath.replaceFirst("^/(assets/)?", "");
            typefacePath = null;
            try {
                typeface = Typeface.createFromAsset(GetSocial.getInstance().getApplicationContext().getAssets(), path);
            } catch (RuntimeException e) {
                Log.e("TextStyle", e, "Typeface not loaded: " + path);
            }
        }
        return typeface;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeSize() {
        return strokeSize;
    }

    public float getStrokeXOffset() {
        return strokeXOffset;
    }

    public float getStrokeYOffset() {
        return strokeYOffset;
    }
}
