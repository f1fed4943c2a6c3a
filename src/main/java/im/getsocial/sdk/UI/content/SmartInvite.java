/*
 * Reads the invite plugins once at construction and lists them in a ListView. List positions index
 * plugins directly, both in the adapter and in the click handler. A tap builds an invite observer
 * for that plugin and the source given at construction, then passes it to sendDefaultInvite. Row
 * images are loaded with GetImage operations, and each row's tag holds the observer of its newest
 * request.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.GetImage;
import im.getsocial.sdk.plugins.InvitePlugin;
import im.getsocial.sdk.plugins.PluginManager;
import im.getsocial.sdk.plugins.utils.InvitePluginUtils;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.strings.Localisation;

/**
 * Lists the invite plugins available on this device in their display order; a tap sends the
 * default invite through that plugin, reported as started from source.
 */
@SuppressLint("ViewConstructor")
public class SmartInvite extends ContentView {

    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    /**
     * Shown in every row until, and unless, that row's plugin image arrives.
     */
    private Bitmap defaultImage = configuration.getBitmap("defaultInviteProvider");
    /**
     * Filled once at construction and not refreshed afterwards.
     */
    private List<InvitePlugin> plugins;

    public SmartInvite(Context context, final PluginUtils.Source source) {
        super(context);

        setTitle(Localisation.getStrings().InviteFriends);

        plugins = PluginManager.getInstance().getPluginsForType(context, InvitePlugin.class);

        ListView listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setAdapter(new PluginAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InvitePlugin plugin = plugins.get(position);
                PluginManager.getInstance().sendDefaultInvite(getContext(), plugin, InvitePluginUtils.createInviteFriendsObserverForProvider(plugin, source));
            }
        });
        addStaticView(listView);
    }

    /**
     * Rows of image, title and description. The image is the default one until the plugin's own
     * has loaded; a recycled row drops a late image meant for its previous plugin.
     */
    private class PluginAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return plugins.size();
        }

        @Override
        public Object getItem(int position) {
            return plugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row has its image at child 0 and its texts at child 1, and the code below
            // reads them by those indices.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scale(48), scale(48));
                params.setMargins(scale(10), scale(10), scale(10), scale(10));
                ImageView image = new ImageView(getContext());
                image.setLayoutParams(params);
                row.addView(image);

                LinearLayout texts = new LinearLayout(getContext());
                texts.setOrientation(LinearLayout.VERTICAL);
                // Width 0 with weight 1 lets the texts take whatever width the image leaves.
                texts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(texts);

                TextView title = new TextView(getContext());
                Utilities.setTextStyle(title, configuration.getTextStyle("entity"));
                texts.addView(title);

                TextView description = new TextView(getContext());
                Utilities.setTextStyle(description, configuration.getTextStyle("content"));
                texts.addView(description);
            }

            InvitePlugin plugin = plugins.get(position);
            final ImageView image = (ImageView) row.getChildAt(0);
            LinearLayout texts = (LinearLayout) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(plugin.getTitle());
            ((TextView) texts.getChildAt(1)).setText(plugin.getDescription());
            // Colours alternate by position: position 0 counts as the first row and gets
            // "listItemOdd", position 1 gets "listItemEven".
            row.setBackgroundColor(configuration.getColor(position % 2 == 0 ? "listItemOdd" : "listItemEven"));

            // Reset first so that a recycled row does not keep the previous plugin's image.
            image.setImageBitmap(defaultImage);
            // A cleared tag makes a pending load for the row's previous plugin fail its check,
            // even when this plugin has no image URL.
            image.setTag(null);
            // Without an image URL the default image stays.
            if (!TextUtils.isEmpty(plugin.getImageUrl())) {
                // Requested at the same scaled 48 size as the image view.
                final GetImage getImage = new GetImage(plugin.getImageUrl(), scale(48), scale(48));
                OperationObserver observer = new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // Identity check against this observer: a row rebound since the request
                        // holds a different observer or null.
                        if (image.getTag() == this) {
                            image.setImageBitmap(getImage.bitmap);
                        }
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                    }
                };
                getImage.setObserver(observer);
                // The tag is set before the operation is sent, so a result for the newest request
                // always matches.
                image.setTag(observer);
                operationHandler.sendOperation(getImage);
            }
            return row;
        }
    }
}
