/*
 * Stacks a hidden divider above a row holding a growing text field and a fixed-size send button.
 * The button click and the keyboard send action both run submit. Submit passes the raw text on
 * when it is not blank, then closes the keyboard unless keepKeyBoardOpen was set. Styling comes
 * from the shared configuration and is scaled for the screen once, at construction.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.Utilities;

/**
 * A text field with a send button (postButtonNormal/Pressed) and an optional divider on top. The
 * button and the keyboard's send action hand non-blank text to the listener; the field keeps its
 * text until clear() is called.
 */
public class Input extends LinearLayout {

    public interface OnSubmitListener {
        void onSubmit(Input field, String text);
    }

    private OnSubmitListener listener;
    private EditText editText;
    private AssetButton button;
    private View divider;
    /**
     * This defaults to false, so each submit closes the keyboard.
     */
    private boolean keepKeyBoardOpen;

    public Input(Context context, String placeholder, OnSubmitListener listener) {
        super(context);
        this.listener = listener;
        Configuration configuration = GetSocial.getInstance().getConfiguration();
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        setOrientation(VERTICAL);

        divider = new View(context);
        divider.setBackgroundColor(configuration.getColor(Property.DIVIDER));
        divider.setVisibility(GONE);
        // The divider's height is the scaled DIVIDER dimension, 1 unit in the default look.
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, configuration.getDimension(Property.DIVIDER, scaler)));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(scaler.scale(8), scaler.scale(8), scaler.scale(8), scaler.scale(8));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        GradientDrawable background = new GradientDrawable();
        background.setColor(configuration.getColor(Property.INPUT_FIELD_COLOR));
        background.setStroke(configuration.getDimension(Property.INPUT_FIELD_BORDER_SIZE, scaler), configuration.getColor(Property.INPUT_FIELD_BORDER_COLOR));
        background.setCornerRadius(configuration.getDimension(Property.INPUT_FIELD_RADIUS, scaler));

        // The hint colour is taken from the hint style as Utilities applies it.
        TextView hintStyle = new TextView(context);
        Utilities.setTextStyle(hintStyle, configuration.getTextStyle(Property.HINT));

        editText = new EditText(context);
        Utilities.setTextStyle(editText, configuration.getTextStyle(Property.INPUT_FIELD));
        editText.setHint(placeholder);
        editText.setHintTextColor(hintStyle.getCurrentTextColor());
        // Setting the background replaces the field's padding, so the padding is set after it; in
        // the other order the padding could be lost.
        editText.setBackgroundDrawable(background);
        editText.setPadding(scaler.scale(8), scaler.scale(6), scaler.scale(8), scaler.scale(6));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Text wraps instead of scrolling sideways, and the field grows to at most 4 lines before
        // it scrolls.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(4);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // A hardware Enter key reports both its down and up event; only the down submits.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    submit();
                }
                // Returning true consumes every editor action, including the Enter up event that
                // does not submit, so the editor adds no default handling of its own.
                return true;
            }
        });
        // A zero width with weight 1 gives the field whatever width is left by the 56-unit button
        // and its 8-unit margin.
        row.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        LayoutParams layoutParams = new LayoutParams(scaler.scale(56), scaler.scale(36));
        layoutParams.leftMargin = scaler.scale(8);
        button = new AssetButton(context, Property.POST_BUTTON_NORMAL, Property.POST_BUTTON_PRESSED);
        button.setContentDescription("Send Button");
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        row.addView(button, layoutParams);
    }

    private void submit() {
        // The text is sent untrimmed, so "  hi " passes the check and reaches the listener with
        // its spaces.
        String text = editText.getText().toString();
        if (text.trim().length() > 0) {
            listener.onSubmit(this, text);
        }
        // This runs even when the text was blank and nothing was sent.
        if (!keepKeyBoardOpen) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void clear() {
        editText.setText("");
    }

    public void setKeepKeyBoardOpen(boolean keepKeyBoardOpen) {
        this.keepKeyBoardOpen = keepKeyBoardOpen;
    }

    /**
     * Maximum number of characters the field takes.
     */
    public void setLimit(int limit) {
        // This replaces any earlier filters, so only the last limit applies; with a limit of 50,
        // characters typed or pasted past the 50th are dropped.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
    }

    public void showTopDivider() {
        divider.setVisibility(VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The children are switched too, so a disabled input accepts neither typing nor send
        // clicks.
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
