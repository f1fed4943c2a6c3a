package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Property;

/**
 * A spinner: the loadingIndicator image (or a grey arc when there is none), turning once a second
 * inside the padding. It redraws itself only while it is drawn, so it stops when hidden or
 * detached.
 */
public class LoadingIndicator extends View {

    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private RectF box = new RectF();

    public LoadingIndicator(Context context) {
        super(context);
        bitmap = GetSocial.getInstance().getConfiguration().getBitmap(Property.LOADING_INDICATOR);
        paint.setColor(0xff888888);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - size) / 2, top = getPaddingTop() + (height - size) / 2;
        box.set(left, top, left + size, top + size);

        canvas.save();
        canvas.rotate(SystemClock.uptimeMillis() % 1000 * 0.36f, box.centerX(), box.centerY());
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, box, paint);
        } else {
            paint.setStrokeWidth(size / 10);
            box.inset(size / 10, size / 10);
            canvas.drawArc(box, 0, 270, false, paint);
        }
        canvas.restore();
        postInvalidateDelayed(40);
    }
}
