/*
 * Shows a paged list of users (followers, following or likers) for one guid, loaded through
 * GetUserList operations. Both setGuid and setListType call refresh, which waits until both values
 * are set, then clears the list and loads the first page. Pulling past the end of the list and
 * releasing loads the next page from an offset equal to the current row count. Without a selection
 * listener, tapping a user opens a chat with them. Setting a listener turns the view into a picker
 * instead: taps toggle users in a selection (disabled users excepted), and a Save button passes
 * that selection back.
 */
package im.getsocial.sdk.UI.content;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.GetUserList;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Entity;
import im.getsocial.sdk.strings.Localisation;

public class UserList extends ContentView {
    /**
     * Receives the selection when Save is tapped.
     */
    public interface OnUsersSelectedListener {
        public void onUsersSelected(ResourceFactory<Entity> users);
    }

    private OverscrollingListView userListView;
    private UserAdapter userAdapter;
    private ResourceFactory<Entity> users = new ResourceFactory<>(Entity.class);
    private TextView select;

    private String guid;
    private GetUserList.UserListType listType;
    private OnUsersSelectedListener onUsersSelectedListener;
    private ResourceFactory<Entity> selected;
    private ResourceFactory<Entity> disabled;

    /**
     * Footer shown while the list is dragged past its end; releasing at least point pixels out
     * fetches the next page.
     */
    private class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {
        private LoadingIndicator progressBar;
        private TextView textView;
        private boolean before;
        /**
         * Pull distance in pixels that arms a load, scaled from 64; it is also the height of the
         * label and of the spinner.
         */
        private int point = scale(64);

        public OverscrollView(Context context, boolean before) {
            super(context);
            this.before = before;

            setOrientation(LinearLayout.VERTICAL);
            // before puts the content at the bottom, for use above the list; this class only
            // builds it with false.
            setGravity(before ? Gravity.BOTTOM : Gravity.TOP);

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, point);
            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getInstance().getConfiguration().getTextStyle("overscroll"));
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, point);
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(layoutParams);
            progressBar.setPadding(scale(8), scale(8), scale(8), scale(8));
            progressBar.setVisibility(View.GONE);
            addView(progressBar);
        }

        public void onVisiblePixelsChanged(int pixels) {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            // From point on the label says a release loads; below it the label is blank, as a
            // release there loads nothing.
            if (pixels >= point) {
                textView.setText(before ? "Release to refresh" : "Release to load more");
            } else {
                textView.setText("");
            }
        }

        /**
         * Returns point when a load starts and 0 when the release was too short, in which case
         * nothing is requested.
         */
        public int onReleasedAt(int pixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            if (pixels >= point) {
                textView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                GetUserList getUserListOperation = new GetUserList();
                getUserListOperation.list = listType;
                getUserListOperation.guid = guid;
                // With 20 rows shown, the server is asked for rows from index 20 on.
                getUserListOperation.offset = users.size();
                getUserListOperation.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operation) {
                        // New pages are appended after the existing rows. Rows that changed since
                        // the request (the first page came in meanwhile) hold this page already.
                        if (((GetUserList) operation).offset == users.size()) {
                            users.append(((GetUserList) operation).users);
                        }

                        userAdapter.notifyDataSetChanged();
                        progressBar.setVisibility(View.GONE);
                        // Called on both success and failure so the overscroll view always
                        // finishes its action.
                        listener.onOverscrollActionDone();
                    }

                    @Override
                    protected void onFailure(OperationBase operation) {
                        progressBar.setVisibility(View.GONE);
                        listener.onOverscrollActionDone();
                    }
                });

                operationHandler.sendOperation(getUserListOperation);
                return point;
            } else {
                return 0;
            }
        }
    }

    public UserList(Context context) {
        super(context);

        Utilities.Scaler scaler = new Utilities.Scaler(context);

        // User list
        userAdapter = new UserAdapter(context, users);
        // A height of 0 with weight 1 lets the list fill all vertical space left after the Save
        // button, once that button is added.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0f;
        userListView = new OverscrollingListView(context, null, new OverscrollView(context, false));
        userListView.setLayoutParams(params);
        userListView.setCacheColorHint(0);
        userListView.setDividerHeight(0);
        userListView.setAdapter(userAdapter);
        addStaticView(userListView);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A user is opened only when the profile intent handler returns true for their
                // guid.
                if (onUsersSelectedListener == null) {
                    final Entity entity = (Entity)adapterView.getAdapter().getItem(position);
                    if (GetSocial.getInstance().onOpenProfileIntent(entity.getEntityBasic().getGuid())) {
                        next(new Chat(getContext(), entity));
                    }
                } else {
                    Entity item = UserList.this.users.get(position);
                    // This branch runs only after setOnUsersSelectedListener, which also creates
                    // selected. Users in disabled stay in the list, but tapping them changes
                    // nothing.
                    if (disabled == null || disabled.has(item) == false) {
                        if (selected.has(item)) {
                            selected.remove(item);
                        } else {
                            selected.add(item);
                        }

                    }
                    UserList.this.userAdapter.notifyDataSetChanged();
                }
            }
        });

        // Save button
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaler.scale(48));
        // Built here but added to the layout only by setOnUsersSelectedListener, so it is shown
        // only in selection mode.
        select = new TextView(context);
        Utilities.setTextStyle(select, GetSocial.getInstance().getConfiguration().getTextStyle("callToAction"));
        select.setLayoutParams(params);
        select.setText(Localisation.getStrings().SaveButton);
        select.setGravity(Gravity.CENTER);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the selection back, then leaves this view.
                onUsersSelectedListener.onUsersSelected(selected);
                previous();
            }
        });
    }

    @Override
    protected String getNameForAnalytics() {
        // Any list type not named here falls back to the superclass name.
        switch (listType) {
            case FOLLOWERS:
                return "followerlist";
            case FOLLOWING:
                return "followinglist";
            case LIKERS:
                return "likelist";
        }
        return super.getNameForAnalytics();
    }

    /**
     * Once both guid and list type are set, every call to setGuid or setListType reloads the list
     * from its first page.
     */
    public void setGuid(String guid) {
        this.guid = guid;
        refresh();
    }

    public void setEnableToggleFollow(boolean enableToggleFollow) {
        userAdapter.setEnableToggleFollow(enableToggleFollow);
    }

    public void setListType(GetUserList.UserListType userListType, boolean setTitle) {
        this.listType = userListType;

        if (setTitle) {
            switch (listType) {
                case FOLLOWERS:
                    setTitle(Localisation.getStrings().Followers);
                    break;
                case FOLLOWING:
                    setTitle(Localisation.getStrings().Following);
                    break;
                case LIKERS:
                    setTitle(Localisation.getStrings().LikesTitle);
                    break;
            }
        }

        refresh();
    }

    public void setOnUsersSelectedListener(OnUsersSelectedListener onUsersSelectedListener) {
        this.onUsersSelectedListener = onUsersSelectedListener;
        // Each call starts with an empty selection, passes it to the adapter and adds the Save
        // button to the layout.
        this.selected = new ResourceFactory<Entity>(Entity.class);
        userAdapter.setSelected(this.selected);
        userAdapter.notifyDataSetChanged();
        addStaticView(select);
    }

    public void setUnselectableUsers(ResourceFactory<Entity> disabled) {
        this.disabled = disabled;
        userAdapter.setDisabled(disabled);
        userAdapter.notifyDataSetChanged();
    }

    private void refresh() {
        // Until both values are known there is nothing to request, so the first fetch happens on
        // whichever setter is called second.
        if (guid == null || listType == null) {
            return;
        }

        setLoading(true);
        // Emptying the list before the request clears the screen at once, and a load-more still
        // pending then finds a size different from its offset and discards its page.
        users.clear();
        userAdapter.notifyDataSetChanged();

        GetUserList getUserListOperation = new GetUserList();
        getUserListOperation.list = listType;
        getUserListOperation.guid = guid;
        getUserListOperation.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The first page replaces anything a load-more has appended since the clear, as
                // such a load started from offset 0 too.
                UserList.this.users.clear();
                UserList.this.users.prepend(((GetUserList) operation).users);
                UserList.this.userAdapter.notifyDataSetChanged();
                setLoading(false);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
            }
        });

        operationHandler.sendOperation(getUserListOperation);
    }
}
