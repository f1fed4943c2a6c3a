/*
 * Draws a single-colour rounded rectangle over whatever bounds it is given, with alpha and colour
 * filter passed to its one Paint.
 */
package im.getsocial.sdk.UI.components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with one colour, corners rounded by a radius in pixels.
 */
public class RoundedDrawable extends Drawable {

    public enum ROUND_TYPE {
        ROUNDED
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();
    private int radius;

    public RoundedDrawable(int color, int radius, ROUND_TYPE type) {
        paint.setColor(color);
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas) {
        // The bounds are copied on every draw, so the shape follows any later setBounds.
        rect.set(getBounds());
        // The same radius on both axes gives circular corners.
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces the alpha of the colour passed in, so setAlpha(255) makes a
        // translucent colour opaque.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT is reported because the rounded corners leave transparent pixels whatever
        // the colour.
        return PixelFormat.TRANSLUCENT;
    }
}
