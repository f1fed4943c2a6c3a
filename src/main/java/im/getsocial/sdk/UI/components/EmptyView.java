package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Property;
import im.getsocial.sdk.Utilities;

/**
 * A placeholder for an empty or failed list: image, title and text centred in the parent, which it
 * fills. Bottom padding lifts the block above a bottom button.
 */
public class EmptyView extends LinearLayout {

    private ImageView image;
    private TextView title;
    private TextView text;

    public EmptyView(Context context) {
        super(context);
        Configuration configuration = GetSocial.getInstance().getConfiguration();
        Utilities.Scaler scaler = new Utilities.Scaler(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Parents convert these into their own params, so the view fills a FrameLayout or a
        // RelativeLayout alike.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        image = new ImageView(context);
        addView(image, new LayoutParams(scaler.scale(96), scaler.scale(96)));

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(scaler.scale(24), scaler.scale(12), scaler.scale(24), 0);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        Utilities.setTextStyle(title, configuration.getTextStyle(Property.PLACEHOLDER_TITLE));
        addView(title, layoutParams);

        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(scaler.scale(24), scaler.scale(6), scaler.scale(24), 0);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        Utilities.setTextStyle(text, configuration.getTextStyle(Property.PLACEHOLDER_CONTENT));
        addView(text, layoutParams);
    }

    public void setEmptyImage(String key) {
        image.setImageBitmap(GetSocial.getInstance().getConfiguration().getBitmap(key));
    }

    public void setEmptyTitle(String title) {
        this.title.setText(title);
    }

    public void setEmptyText(String text) {
        this.text.setText(text);
    }
}
