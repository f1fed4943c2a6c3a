/*
 * Shows one of two configured heart bitmaps and switches between them when setLiked is called.
 */
package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.Property;

/**
 * The like heart: likeSelected when liked, likeNormal otherwise.
 */
public class Like extends ImageView {

    /**
     * Both bitmaps are read once at construction; setLiked only picks one of them and never asks
     * the configuration again.
     */
    private Bitmap normal, selected;

    public Like(Context context) {
        super(context);
        Configuration configuration = GetSocial.getInstance().getConfiguration();
        normal = configuration.getBitmap(Property.LIKE_NORMAL);
        selected = configuration.getBitmap(Property.LIKE_SELECTED);
        setImageBitmap(normal);
    }

    public void setLiked(boolean liked) {
        setImageBitmap(liked ? selected : normal);
    }
}
