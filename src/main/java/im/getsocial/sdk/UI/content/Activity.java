/*
 * Builds one activity's detail page: the activity row as a list header, its comments as rows
 * below, and a comment Input under the list. comments is kept oldest first. loadOlder prepends
 * older pages, starting in the constructor and again on each LOAD_MORE_COMMENTS event while the
 * page is resumed. postComment appends the user's new comment once an authenticated user exists.
 * The loading flag keeps at most one loadOlder request in flight.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.Input;
import im.getsocial.sdk.events.Bus;
import im.getsocial.sdk.events.Event;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.Discuss;
import im.getsocial.sdk.operations.GetActivities;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.CommentsSummary;
import im.getsocial.sdk.strings.Localisation;
import im.getsocial.sdk.util.Authenticator;

/**
 * One activity in full with its comments below, oldest first, and an input to comment. The "load
 * more comments" bar of the activity row fetches the next older page through the Bus; only the
 * resumed page listens, so a detail page further down the stack does not react.
 */
@SuppressLint("ViewConstructor")
public class Activity extends ContentView {

    private im.getsocial.sdk.resources.Activity activity;
    /**
     * Holds the comments oldest first; its size is the offset of the next older page, and the
     * adapter reads its rows from here.
     */
    private ResourceFactory<im.getsocial.sdk.resources.Activity> comments = new ResourceFactory<im.getsocial.sdk.resources.Activity>(im.getsocial.sdk.resources.Activity.class);

    private im.getsocial.sdk.UI.components.Activity activityRow;
    private ListView listView;
    private Input input;
    private CommentAdapter adapter = new CommentAdapter();
    /**
     * Set while a loadOlder request is in flight, and cleared in both of its callbacks.
     */
    private boolean loading;

    /**
     * The listener is kept in a field so onPause removes the same instance that onResume added.
     */
    private Bus.Listener loadMoreListener = new Bus.Listener() {
        @Override
        public void onEvent(Event event) {
            loadOlder();
        }
    };

    /**
     * focusComments puts the focus on the comment input, as when opened from a comment counter.
     */
    public Activity(Context context, im.getsocial.sdk.resources.Activity activity, boolean focusComments) {
        super(context);
        this.activity = activity;

        setTitle(Localisation.getStrings().CommentsTitle);

        activityRow = new im.getsocial.sdk.UI.components.Activity(context, this);
        // The header row passes true twice, while each comment row passes true and false.
        activityRow.setCommentsViewBehaviour(true, true);
        // The header shows the activity's full text without a line limit.
        activityRow.setMaxLinesLimit(false);
        activityRow.setResource(activity);

        listView = new ListView(context);
        listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        // As a non-selectable header, the activity row scrolls with the comments.
        listView.addHeaderView(activityRow, null, false);
        listView.setAdapter(adapter);
        addStaticView(listView);

        input = new Input(context, Localisation.getStrings().CommentInputPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input field, final String text) {
                // postComment runs only from this callback, that is, once an authenticated user
                // exists.
                Authenticator.getInstance().ensureAuthenticatedUser(new Authenticator.OnAuthenticatedUserCallback() {
                    @Override
                    public void onAuthenticatedUser() {
                        postComment(field, text);
                    }
                });
            }
        });
        input.showTopDivider();
        addStaticView(input);

        if (focusComments) {
            // This is posted, so it runs from the message queue after the constructor has
            // returned.
            post(new Runnable() {
                @Override
                public void run() {
                    input.requestFocus();
                    // findFocus returns the focused descendant; if the input took no focus, no
                    // keyboard is shown.
                    View field = input.findFocus();
                    if (field != null) {
                        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }

        // The spinner shows until the first page of comments arrives or fails.
        setLoading(true);
        loadOlder();
    }

    @Override
    public void onResume() {
        // The listener is added here and removed in onPause, so only the resumed page reacts to
        // the bar.
        Bus.getInstance().addListener(Event.Type.LOAD_MORE_COMMENTS, loadMoreListener);
    }

    @Override
    public void onPause() {
        Bus.getInstance().removeListener(Event.Type.LOAD_MORE_COMMENTS, loadMoreListener);
    }

    /**
     * Comments come newest first, so the page after the comments held is the next older one; it is
     * reversed and put on top. The bar stays while the activity counts more comments than are held.
     */
    private void loadOlder() {
        // A bar tap during the first load, or a second tap, is dropped instead of fetching the
        // same offset twice.
        if (loading) {
            return;
        }
        loading = true;

        GetActivities getActivities = new GetActivities();
        getActivities.target = activity.getActivityBasic().getGuid();
        // The offset also counts comments posted here, since postComment adds them to the same
        // list.
        getActivities.offset = comments.size();
        getActivities.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                ResourceFactory<im.getsocial.sdk.resources.Activity> page = ((GetActivities) operation).activities;
                // For example, a page of [c10, c9, c8] becomes [c8, c9, c10] and goes above the
                // c11 to c20 already held.
                page.reverse();
                comments.prepend(page);
                adapter.notifyDataSetChanged();

                CommentsSummary commentsSummary = activity.getCommentsSummary();
                // For example, with a count of 25 and 20 held, the bar shows. An empty page hides
                // it whatever the count says.
                activityRow.showMoreCommentsBar(page.size() > 0 && commentsSummary != null && commentsSummary.getNumberOfComments() > comments.size());
                loading = false;
                setLoading(false);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                loading = false;
                setLoading(false);
            }
        });
        operationHandler.sendOperation(getActivities);
    }

    /**
     * The field is disabled while sending; on success it is cleared and the comment added below the
     * others, on failure the text stays.
     */
    private void postComment(final Input field, String text) {
        // The field is disabled so the same text cannot be submitted again while the request is
        // out.
        field.setEnabled(false);

        Discuss discuss = new Discuss();
        discuss.target = activity.getActivityBasic().getGuid();
        discuss.comment = text;
        discuss.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                field.setEnabled(true);
                field.clear();
                // The new comment is added at the end, where the newest comments are.
                comments.add(((Discuss) operation).activity);
                adapter.notifyDataSetChanged();
                // The header takes list position 0, so with 3 comments the last one sits at
                // position 3, which is the adapter's count.
                listView.setSelection(adapter.getCount());
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // The field is enabled again, and its text stays for another try.
                field.setEnabled(true);
            }
        });
        operationHandler.sendOperation(discuss);
    }

    /**
     * Comment rows: likes and the like button stay active, the row itself opens nothing.
     */
    private class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            im.getsocial.sdk.UI.components.Activity row = (im.getsocial.sdk.UI.components.Activity) convertView;
            if (row == null) {
                row = new im.getsocial.sdk.UI.components.Activity(getContext(), Activity.this);
                row.setCommentsViewBehaviour(true, false);
                row.setMaxLinesLimit(false);
                // Comment rows do not react to a tap on the row itself.
                row.disableClick();
            }
            row.setResource(comments.get(position));
            return row;
        }
    }
}
