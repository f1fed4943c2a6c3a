package im.getsocial.sdk.util;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One plain text row per item, in array order (for AlertDialog.Builder.setAdapter).
 */
public class SimpleStringAdapter extends ArrayAdapter<String> {
    public SimpleStringAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
