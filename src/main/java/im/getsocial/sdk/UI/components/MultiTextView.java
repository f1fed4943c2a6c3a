package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

import im.getsocial.sdk.UI.TextStyle;
import im.getsocial.sdk.Utilities;

/**
 * A TextView whose text is built from runs, each in its own TextStyle. Non-empty runs are joined
 * by one space; null or empty text adds nothing, a null style leaves the run unstyled.
 */
public class MultiTextView extends TextView {

    private SpannableStringBuilder text = new SpannableStringBuilder();

    public MultiTextView(Context context) {
        super(context);
    }

    public void clear() {
        text = new SpannableStringBuilder();
        setText(text);
    }

    public void addText(String text, TextStyle style) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (this.text.length() > 0) {
            this.text.append(' ');
        }
        int start = this.text.length();
        this.text.append(text);
        if (style != null) {
            // The style is applied to a scratch view by Utilities.setTextStyle, so runs look
            // exactly like single-style TextViews.
            TextView styled = new TextView(getContext());
            Utilities.setTextStyle(styled, style);
            this.text.setSpan(new StyleSpan(styled), start, this.text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(this.text);
    }

    private static class StyleSpan extends MetricAffectingSpan {

        private Typeface typeface;
        private float textSize, shadowRadius, shadowDx, shadowDy;
        private int textColor, shadowColor;

        private StyleSpan(TextView styled) {
            typeface = styled.getTypeface();
            textSize = styled.getTextSize();
            textColor = styled.getCurrentTextColor();
            shadowRadius = styled.getShadowRadius();
            shadowDx = styled.getShadowDx();
            shadowDy = styled.getShadowDy();
            shadowColor = styled.getShadowColor();
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
            paint.setTextSize(textSize);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            updateMeasureState(paint);
            paint.setColor(textColor);
            if (shadowRadius > 0) {
                paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
        }
    }
}
