/*
 * Centre-crops the bitmap through a BitmapShader whose matrix is recomputed on each draw. It fills
 * the chosen shape with that shader, then strokes the same shape inset by half the border width.
 * Border size and radius are read and scaled once in the constructor, so later configuration
 * changes do not reach an existing view.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.Utilities;

/**
 * Draws a bitmap cropped to fill the view as a circle (round), a square with rounded corners
 * (roundSquare, radius avatarRadius) or a plain square, with an avatarBorderSize/avatarBorderColor
 * border. The two shapes exclude each other. A null bitmap draws nothing.
 */
public class AvatarView extends View {

    private Bitmap bitmap;
    private boolean round, roundSquare;
    private int borderSize, radius;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix matrix = new Matrix();
    private RectF rect = new RectF();

    public AvatarView(Context context) {
        super(context);
        Configuration configuration = GetSocial.getInstance().getConfiguration();
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        borderSize = configuration.getDimension(Property.AVATAR_BORDER_SIZE, scaler);
        radius = configuration.getDimension(Property.AVATAR_RADIUS, scaler);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderSize);
        borderPaint.setColor(configuration.getColor(Property.AVATAR_BORDER_COLOR));
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The shader carries the bitmap to drawShape. CLAMP repeats the edge pixels, but the
        // centre crop keeps them outside the view.
        paint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        invalidate();
    }

    public void setRound(boolean round) {
        this.round = round;
        roundSquare = false;
        invalidate();
    }

    public void setRoundSquare(boolean roundSquare) {
        this.roundSquare = roundSquare;
        round = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        // Before layout the size is zero, so there is nothing to draw into.
        if (bitmap == null || width == 0 || height == 0) {
            return;
        }
        // centre crop
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2, (height - bitmap.getHeight() * scale) / 2);
        // The shader is non-null here because setBitmap is the only place bitmap is assigned, and
        // it sets a shader whenever the bitmap is non-null.
        paint.getShader().setLocalMatrix(matrix);

        rect.set(0, 0, width, height);
        drawShape(canvas, paint);
        if (borderSize > 0) {
            // A stroke is centred on the shape's edge, so insetting by half its width keeps it
            // inside the view; a 2 px border is inset by 1 px.
            rect.inset(borderSize / 2f, borderSize / 2f);
            drawShape(canvas, borderPaint);
        }
    }

    private void drawShape(Canvas canvas, Paint paint) {
        if (round) {
            canvas.drawOval(rect, paint);
        } else if (roundSquare) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else {
            canvas.drawRect(rect, paint);
        }
    }
}
