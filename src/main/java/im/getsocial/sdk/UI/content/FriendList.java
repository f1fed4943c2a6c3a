/*
 * Shows the friends a user has on one provider as a tappable list, with an invite button pinned to
 * the bottom and a connection-lost view hidden behind them. The constructor builds the views and
 * sends a GetFriendsOnProvider operation. On success its friends are appended to the shared
 * `friends` factory and the adapter is refreshed. On failure the connection-lost view is shown
 * instead. The adapter and the row click listener both read `friends` by position, and the invite
 * button only navigates between onResume and onPause.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.Configuration;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.UserRow;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetFriendsOnProvider;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Friend;
import im.getsocial.sdk.strings.Localisation;

@SuppressLint("ViewConstructor")
public class FriendList extends ContentView{

    private static final int ID_LIST_VIEW = 100;
    /**
     * Fixed ids let RelativeLayout rules name siblings: the list is placed above the button
     * through ID_ASSET_BUTTON.
     */
    private static final int ID_ASSET_BUTTON = 101;
    private static final int ID_DIVIDER = 102;

    public interface OnFriendSelectedListener{
        void onFriendSelected(Friend friend);
    }

    private OnFriendSelectedListener onFriendSelectedListener;

    /**
     * Backing data for the list; its positions map one to one onto list rows, since the list has
     * no header views.
     */
    private ResourceFactory<Friend> friends = new ResourceFactory<Friend>(Friend.class);

    private EmptyView noConnectionView;

    private ChatStartListAdapter chatStartListAdapter = new ChatStartListAdapter();

    private Configuration configuration = GetSocial.getInstance().getConfiguration();
    /**
     * Converts the layout's design units into pixels for this context; every size below goes
     * through it.
     */
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());

    /**
     * False until onResume runs, and false again after onPause; it gates the invite button.
     */
    private boolean active;

    public FriendList(Context context, String provider) {
        super(context);

        setTitle(Localisation.getStrings().ProfileSendChatMessageButton);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        noConnectionView = new EmptyView(getContext());
        noConnectionView.setEmptyImage("placeholderNetwork");
        noConnectionView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(View.GONE);
        noConnectionView.setLayoutParams(layoutParams);
        addView(noConnectionView);

        // The button is 68 units tall; the same 68 is used as bottom padding on the
        // connection-lost view, so its message isn't drawn under the button.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaler.scale(68.0F));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        AssetButton assetButton = new AssetButton(getContext(), "inviteFriendsButtonNormal", "inviteFriendsButtonPressed");
        assetButton.setId(ID_ASSET_BUTTON);
        assetButton.setLayoutParams(layoutParams);
        assetButton.setPadding(scaler.scale(10.0F), scaler.scale(10.0F), scaler.scale(10.0F), scaler.scale(10.0F));
        assetButton.setBackgroundColor(configuration.getColor("float"));
        assetButton.setTextStyle(configuration.getTextStyle("callToAction"));
        assetButton.setTextYOffsets(configuration.getDimension("callToActionTextYOffsetNormal", scaler),configuration.getDimension("callToActionTextYOffsetPressed", scaler));
        assetButton.setText(Localisation.getStrings().InviteFriends);
        assetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive while the screen is paused are ignored instead of pushing a new
                // screen.
                if (active) {
                    next(new SmartInvite(getContext(), PluginUtils.Source.FriendList));
                }
            }
        });
        addView(assetButton);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The list runs from the top edge to just above the button, so the button never covers the
        // last row.
        layoutParams.addRule(RelativeLayout.ABOVE, ID_ASSET_BUTTON);

        ListView listView = new ListView(getContext());
        listView.setId(ID_LIST_VIEW);
        listView.setLayoutParams(layoutParams);
        // A transparent cache hint keeps the row backgrounds from being drawn over with a solid
        // colour while scrolling.
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setAdapter(chatStartListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onFriendSelectedListener != null) {
                    // No listener means taps do nothing; the row position is used directly as the
                    // index into `friends`.
                    onFriendSelectedListener.onFriendSelected(friends.get(position));
                }
            }
        });
        addView(listView);

        // The loading state stays on until one of the two callbacks below clears it.
        setLoading(true);
        GetFriendsOnProvider getFriendsOnProvider = new GetFriendsOnProvider();
        getFriendsOnProvider.provider = provider;
        getFriendsOnProvider.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                // Appends to whatever `friends` already holds; the adapter only sees the new rows
                // after notifyDataSetChanged.
                friends.append(((GetFriendsOnProvider)operation).friends);
                chatStartListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                noConnectionView.setPadding(0, 0, 0, scaler.scale(68.0F));
                noConnectionView.setVisibility(View.VISIBLE);
            }
        });

        OperationHandler.getInstance().sendOperation(getFriendsOnProvider);
    }

    public void setOnFriendSelectedListener(OnFriendSelectedListener onFriendSelectedListener){
        this.onFriendSelectedListener = onFriendSelectedListener;
    }

    @Override
    public void onResume() {
        active = true;
    }

    @Override
    public void onPause() {
        active = false;
    }

    /**
     * Reads straight from `friends`, so any change to that factory must be followed by
     * notifyDataSetChanged.
     */
    private class ChatStartListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which is why the click listener works from position rather
            // than id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Friend friend = friends.get(position);
            // A recycled row is reused as a UserRow; the cast holds because this adapter only ever
            // returns UserRow views.
            UserRow userRow = (UserRow) convertView;

            if (userRow == null) {
                userRow = new UserRow(getContext());
                userRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }

            // Positions are zero-based, so position 0 (the first visible row) gets "listItemOdd"
            // and position 1 gets "listItemEven".
            userRow.setBackgroundColor(position % 2 == 0 ? configuration.getColor("listItemOdd") : configuration.getColor("listItemEven"));
            userRow.setName(friend.getDisplayName());
            userRow.setAvatar(friend.getAvatar());

            return userRow;
        }
    }
}
