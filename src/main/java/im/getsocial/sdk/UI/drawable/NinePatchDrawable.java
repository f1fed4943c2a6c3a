package im.getsocial.sdk.UI.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a raw nine-patch image (as stored in a .9.png before compilation): its 1-px black guides
 * on the top and left edges mark the stretchable areas, those on the right and bottom edges the
 * content box. Fixed parts are drawn at the UI scale, the stretchable parts share the rest.
 */
public class NinePatchDrawable extends Drawable {

    /**
     * Content insets in image pixels; callers scale them like every other size.
     */
    public Rect paddings = new Rect();

    private Bitmap bitmap;
    private int[] xDivs, yDivs;
    private float scale = 1;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Never null: a missing or too small image gives a drawable that draws nothing and has zero
     * paddings.
     */
    public static NinePatchDrawable createFromAsset(Resources resources, String key) {
        return new NinePatchDrawable(GetSocial.getInstance().getConfiguration().getBitmap(key));
    }

    private NinePatchDrawable(Bitmap raw) {
        if (raw == null || raw.getWidth() < 3 || raw.getHeight() < 3) {
            return;
        }
        int width = raw.getWidth() - 2, height = raw.getHeight() - 2;
        xDivs = guide(raw, 1, 0, 1, 0, width);
        yDivs = guide(raw, 0, 1, 0, 1, height);
        int[] xContent = guide(raw, 1, height + 1, 1, 0, width);
        int[] yContent = guide(raw, width + 1, 1, 0, 1, height);
        if (xContent.length > 0) {
            paddings.left = xContent[0];
            paddings.right = width - xContent[xContent.length - 1];
        }
        if (yContent.length > 0) {
            paddings.top = yContent[0];
            paddings.bottom = height - yContent[yContent.length - 1];
        }
        bitmap = Bitmap.createBitmap(raw, 1, 1, width, height);
        // the scale of the callers, whose views live in the controller's activity
        Context context = GetSocial.getController().getActivity();
        scale = new Utilities.Scaler(context != null ? context : GetSocial.getInstance().getApplicationContext()).scale(1000f) / 1000f;
    }

    /**
     * Start and end (exclusive), in inner image coordinates, of each black run along one edge.
     */
    private static int[] guide(Bitmap raw, int x, int y, int dx, int dy, int length) {
        List<Integer> runs = new ArrayList<>();
        boolean black = false;
        for (int i = 0; i <= length; i++) {
            boolean isBlack = i < length && raw.getPixel(x + i * dx, y + i * dy) == Color.BLACK;
            if (isBlack != black) {
                runs.add(i);
                black = isBlack;
            }
        }
        int[] result = new int[runs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = runs.get(i);
        }
        return result;
    }

    /**
     * Boundaries of the segments along one axis: source positions and destination positions.
     * Segments alternate fixed and stretchable, starting with a fixed one (possibly empty).
     */
    private float[][] segments(int[] divs, int source, int destination) {
        int count = divs.length + 2;
        float[] from = new float[count], to = new float[count];
        from[count - 1] = source;
        for (int i = 0; i < divs.length; i++) {
            from[i + 1] = divs[i];
        }
        float fixed = 0, stretchable = 0;
        for (int i = 1; i < count; i++) {
            if (i % 2 == 1) {
                fixed += from[i] - from[i - 1];
            } else {
                stretchable += from[i] - from[i - 1];
            }
        }
        // Fixed parts shrink when the destination cannot hold them at the UI scale.
        float fixedScale = stretchable == 0 ? destination / (float) source : Math.min(scale, destination / Math.max(fixed, 1));
        float stretchScale = stretchable == 0 ? 0 : (destination - fixed * fixedScale) / stretchable;
        for (int i = 1; i < count; i++) {
            to[i] = to[i - 1] + (from[i] - from[i - 1]) * (i % 2 == 1 ? fixedScale : stretchScale);
        }
        return new float[][] { from, to };
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bitmap == null || bounds.isEmpty()) {
            return;
        }
        float[][] x = segments(xDivs, bitmap.getWidth(), bounds.width());
        float[][] y = segments(yDivs, bitmap.getHeight(), bounds.height());
        Rect src = new Rect(), dst = new Rect();
        for (int i = 1; i < y[0].length; i++) {
            for (int j = 1; j < x[0].length; j++) {
                src.set((int) x[0][j - 1], (int) y[0][i - 1], (int) x[0][j], (int) y[0][i]);
                dst.set(bounds.left + Math.round(x[1][j - 1]), bounds.top + Math.round(y[1][i - 1]),
                        bounds.left + Math.round(x[1][j]), bounds.top + Math.round(y[1][i]));
                if (!src.isEmpty() && !dst.isEmpty()) {
                    canvas.drawBitmap(bitmap, src, dst, paint);
                }
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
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
        return PixelFormat.TRANSLUCENT;
    }
}
