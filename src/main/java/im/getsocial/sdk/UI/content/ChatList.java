/*
 * Lists the user's chat conversations, with the quickBlox singleton acting directly as the list
 * adapter. Tapping a row clears its unread count and opens a Chat; a long press offers leave, for
 * group chats only, and block. Both the DataSetObserver on quickBlox and the network-state
 * callback lead to onNetworkStateChanged. That method, posted through GetSocial.getController(),
 * toggles loading, the two placeholders and the bottom button. The button depends on a facebook
 * friend summary: it invites friends when the summary is 0 and otherwise starts a chat with a
 * picked friend, and its clicks only act while the active flag is set.
 */
package im.getsocial.sdk.UI.content;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.error.ErrorManager;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operation.OperationHandler;
import im.getsocial.sdk.operations.GetFriendsOnProviderSummary;
import im.getsocial.sdk.plugins.utils.PluginUtils;
import im.getsocial.sdk.quickblox.Conversation;
import im.getsocial.sdk.quickblox.QuickBlox;
import im.getsocial.sdk.resources.Friend;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.SimpleStringAdapter;

public class ChatList extends ContentView {

    /**
     * Shared singleton that serves as the list adapter and carries the connection state read
     * through its up field.
     */
    private QuickBlox quickBlox = QuickBlox.getInstance();

    /**
     * Holds the list at child 0. While a button is shown, the divider is at child 1 and the button
     * at child 2, and removeButton depends on that order.
     */
    private LinearLayout linearLayout;
    private FrameLayout frameLayout;
    private OverscrollingListView listView;
    private EmptyView noConnectionView;
    private EmptyView noChatsView;
    /**
     * Kept so that onDestroy can unregister the same observer.
     */
    private DataSetObserver dataSetObserver;
    private Utilities.Scaler scaler = new Utilities.Scaler(getContext());
    /**
     * Set between onResume and onPause; the bottom button's clicks do nothing while it is false.
     */
    private boolean active;

    public ChatList(Context context) {
        super(context);

        setTitle(Localisation.getStrings().ChatListTitle);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(params);
        addStaticView(frameLayout);

        // Both placeholders are added to the frame before the list's container, so they lie
        // beneath it; onNetworkStateChanged decides which one is visible.
        noChatsView = new EmptyView(getContext());
        noChatsView.setEmptyImage("placeholderChat");
        noChatsView.setEmptyTitle(Localisation.getStrings().ChatListPlaceholderTitle);
        noChatsView.setEmptyText(Localisation.getStrings().ChatListPlaceholderMessage);
        noChatsView.setVisibility(View.GONE);
        frameLayout.addView(noChatsView);

        noConnectionView = new EmptyView(getContext());
        noConnectionView.setEmptyImage("placeholderNetwork");
        noConnectionView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(View.GONE);
        frameLayout.addView(noConnectionView);

        linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        frameLayout.addView(linearLayout);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);

        listView = new OverscrollingListView(getContext(), null, null);
        listView.setLayoutParams(listParams);
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        // This list has no header, so a click position maps directly to quickBlox.getItem.
        listView.setAdapter(quickBlox);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The unread count is cleared before the chat opens.
                quickBlox.getItem(position).zeroMyUnreadCount();

                next(new Chat(getContext(), quickBlox.getItem(position)));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final String[] items;
                // Taken now, as the list may change or reorder while the dialog is open.
                final Conversation conversation = quickBlox.getItem(position);

                // Group chats offer Leave and Block; other chats offer Block only.
                if (conversation.isGroup()) {
                    items = new String[] { Localisation.getStrings().LeaveButton, Localisation.getStrings().ChatListBlockUser };
                } else {
                    items = new String[] { Localisation.getStrings().ChatListBlockUser };
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                builder.setAdapter(new SimpleStringAdapter(getContext(), items), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The choice is matched by label rather than index, because Block sits at
                        // a different index in the two item lists.
                        if (items[which].equals(Localisation.getStrings().LeaveButton)) {
                            quickBlox.leaveConversation(conversation);
                        } else if (items[which].equals(Localisation.getStrings().ChatListBlockUser)) {
                            // Blocking sets the conversation's accepted value to false.
                            quickBlox.changeAcceptedValue(conversation, false);
                        }
                    }
                });

                builder.create().show();
                return true;
            }
        });
        linearLayout.addView(listView);

        // Any change to quickBlox's data re-runs the state check with the current connectivity
        // flag, posted through noChatsView.
        quickBlox.registerDataSetObserver(dataSetObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                noChatsView.post(new Runnable() {

                    @Override
                    public void run() {
                        onNetworkStateChanged(OperationHandler.connectivity);
                    }
                });
            }
        });

        // Sets the initial placeholder, loading and button state from the current connectivity.
        onNetworkStateChanged(OperationHandler.connectivity);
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
     * Loading shows while online and quickBlox is not yet up. The no-connection view shows only
     * while offline, and the no-chats view only when online, up and empty. For example, connected
     * with up false gives loading, both placeholders hidden and a button refresh request.
     */
    @Override
    public void onNetworkStateChanged(final boolean connected) {
        GetSocial.getController().post(new Runnable() {

            @Override
            public void run() {
                setLoading(connected && !quickBlox.up);

                refreshButton(connected);
                noConnectionView.setVisibility(connected ? View.GONE : View.VISIBLE);
                noChatsView.setVisibility(connected && quickBlox.up && quickBlox.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * When online, asks for the facebook friend summary and rebuilds the divider and button from
     * it. When offline, or if the request fails, any existing divider and button are removed.
     */
    private void refreshButton(final boolean connected) {
        if (connected) {
            GetFriendsOnProviderSummary operation = new GetFriendsOnProviderSummary();
            operation.provider = "facebook";
            operation.setObserver(new OperationObserver(true) {

                @Override
                protected void onSuccess(OperationBase operation) {
                    // Removing first keeps repeated refreshes from stacking extra dividers and
                    // buttons under the list.
                    removeButton();

                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GetSocial.getInstance().getConfiguration().getDimension("divider", scaler));

                    View divider = new View(getContext());
                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("divider"));

                    linearLayout.addView(divider);

                    AssetButton button;

                    // A summary of 0 gives the invite button; any other value gives the start-chat
                    // button.
                    if (((GetFriendsOnProviderSummary) operation).summary == 0) {
                        button = createButton(Localisation.getStrings().InviteFriends, "inviteFriendsButtonNormal", "inviteFriendsButtonPressed");

                        button.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                if (active) {
                                    next(new SmartInvite(getContext(), PluginUtils.Source.Menu));
                                }
                            }
                        });
                    } else {
                        button = createButton(Localisation.getStrings().ProfileSendChatMessageButton, "startChatButtonNormal", "startChatButtonPressed");

                        button.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                if (active) {
                                    // Opens a facebook friend picker. The selected friend's guid
                                    // opens a Chat: a null guid opens the no-conversation state,
                                    // and a lookup failure reports a no-internet error.
                                    final FriendList friendList = new FriendList(getContext(), "facebook");
                                    friendList.setOnFriendSelectedListener(new FriendList.OnFriendSelectedListener() {

                                        @Override
                                        public void onFriendSelected(Friend friend) {
                                            GetSocial.getInstance().getGuid(friend.getProvider(), friend.getUserProviderId(), new GetSocial.OperationObserver() {

                                                @Override
                                                public void onSuccess(String guid) {
                                                    if (guid == null) {
                                                        next(new Chat(getContext(), (Conversation) null));
                                                    } else {
                                                        next(new Chat(getContext(), guid));
                                                    }
                                                }

                                                @Override
                                                public void onFailure() {
                                                    ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                                                }
                                            });
                                        }
                                    });
                                    next(friendList);
                                }
                            }
                        });
                    }

                    linearLayout.addView(button);

                    // Bottom padding equal to the 68-unit button height keeps the placeholders'
                    // content above the button that now sits at the bottom of the frame.
                    noChatsView.setPadding(0, 0, 0, scaler.scale(68));
                    noConnectionView.setPadding(0, 0, 0, scaler.scale(68));
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    removeButton();
                }
            });
            OperationHandler.getInstance().sendOperation(operation);
        } else {
            removeButton();
        }
    }

    /**
     * Builds a full-width call-to-action button, 68 scaled units tall, with the colours, text
     * style and pressed/normal text offsets taken from the configuration.
     */
    private AssetButton createButton(String buttonText, String backgroundNormal, String backgroundPressed) {
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scaler.scale(68));

        AssetButton button = new AssetButton(getContext(), backgroundNormal, backgroundPressed);
        button.setLayoutParams(buttonParams);
        button.setPadding(scaler.scale(10), scaler.scale(10), scaler.scale(10), scaler.scale(10));
        button.setBackgroundColor(GetSocial.getInstance().getConfiguration().getColor("float"));
        button.setTextStyle(GetSocial.getInstance().getConfiguration().getTextStyle("callToAction"));
        button.setTextYOffsets(GetSocial.getInstance().getConfiguration().getDimension("callToActionTextYOffsetNormal", scaler), GetSocial.getInstance().getConfiguration().getDimension("callToActionTextYOffsetPressed", scaler));
        button.setText(buttonText);
        return button;
    }

    // Removes the divider and the button added below the list.
    private void removeButton() {
        // More than one child means a divider and button are present. The first removal takes the
        // divider, and the button then shifts to index 1 and is removed by the second.
        if (linearLayout.getChildCount() > 1) {
            linearLayout.removeViewAt(1);
            linearLayout.removeViewAt(1);
        }
    }

    /**
     * Unregisters the observer so quickBlox stops calling into this list after it is destroyed.
     */
    @Override
    public void onDestroy() {
        quickBlox.unregisterDataSetObserver(dataSetObserver);
    }
}
