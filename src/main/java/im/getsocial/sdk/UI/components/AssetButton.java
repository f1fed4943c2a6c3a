package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.Utilities;

/**
 * A button drawn from two configured images: the normal one, and the pressed one while pressed.
 * The image fills the content box (inside the padding) over the view's own background; the text is
 * centred on it and shifted down by the y offset of the current state.
 */
public class AssetButton extends TextView {

    private Bitmap normal, pressed;
    private int textYOffsetNormal, textYOffsetPressed;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Rect box = new Rect();

    public AssetButton(Context context, String normalKey, String pressedKey) {
        super(context);
        Configuration configuration = GetSocial.getInstance().getConfiguration();
        normal = configuration.getBitmap(normalKey);
        pressed = configuration.getBitmap(pressedKey);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    public void setTextStyle(TextStyle textStyle) {
        Utilities.setTextStyle(this, textStyle);
    }

    /**
     * Offsets in pixels (already scaled) for the normal and the pressed state.
     */
    public void setTextYOffsets(int normal, int pressed) {
        textYOffsetNormal = normal;
        textYOffsetPressed = pressed;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = isPressed() && pressed != null ? pressed : normal;
        if (bitmap != null) {
            box.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.drawBitmap(bitmap, null, box, paint);
        }
        canvas.save();
        canvas.translate(0, isPressed() ? textYOffsetPressed : textYOffsetNormal);
        super.onDraw(canvas);
        canvas.restore();
    }
}
