/*
 * Builds a page holding a frame with two hidden placeholders and an OverscrollingListView whose
 * only pull row is a footer. All data lives in one ResourceFactory: refresh merges the first page
 * into it, the footer appends later pages to it, and the adapter reads rows from it. showResult
 * then redraws the list and picks which placeholder, if any, to show. Every fetch goes through
 * load, which chooses between the group and the game's own guid.
 */
package im.getsocial.sdk.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.ContentView;
import im.getsocial.sdk.UI.components.EmptyView;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.OverscrollingListView;
import im.getsocial.sdk.observers.OperationObserver;
import im.getsocial.sdk.operation.OperationBase;
import im.getsocial.sdk.operations.GetActivities;
import im.getsocial.sdk.resource.ResourceFactory;
import im.getsocial.sdk.resources.Activity;
import im.getsocial.sdk.strings.Localisation;

/**
 * The activity feed of the game, or of a group when one is given, filtered by tags. The first page
 * is fetched again on every resume, so a post made on a page above shows once that page is popped;
 * pulling past the end of the list appends the next page.
 */
@SuppressLint("ViewConstructor")
public class Activities extends ContentView {

    private String group;
    private String tags;

    /**
     * This is the single list shared by the adapter, refresh and the footer; its size also serves
     * as the offset of the next page.
     */
    private ResourceFactory<Activity> activities = new ResourceFactory<Activity>(Activity.class);
    private ActivityAdapter adapter = new ActivityAdapter();
    private EmptyView emptyView;
    private EmptyView noConnectionView;

    public Activities(Context context) {
        // With neither group nor tags, the page shows the game's own feed with all activities.
        this(context, null, null);
    }

    /**
     * group and tags may each be null: no group is the game's own feed, no tags are all activities.
     */
    public Activities(Context context, String group, String tags) {
        super(context);
        this.group = group;
        this.tags = tags;

        setTitle(Localisation.getStrings().ActivitiesTitle);

        FrameLayout frameLayout = new FrameLayout(context);
        // Height 0 with weight 1 makes the frame take the rest of the page's height.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addStaticView(frameLayout);

        emptyView = new EmptyView(context);
        emptyView.setEmptyImage("placeholderActivity");
        emptyView.setEmptyTitle(Localisation.getStrings().ActivitiesPlaceholderTitle);
        emptyView.setEmptyText(Localisation.getStrings().ActivitiesPlaceholderMessage);
        // Both placeholders stay hidden until showResult decides.
        emptyView.setVisibility(View.GONE);
        frameLayout.addView(emptyView);

        noConnectionView = new EmptyView(context);
        noConnectionView.setEmptyImage("placeholderNetwork");
        noConnectionView.setEmptyTitle(Localisation.getStrings().ConnectionLostTitle);
        noConnectionView.setEmptyText(Localisation.getStrings().ConnectionLostMessage);
        noConnectionView.setVisibility(View.GONE);
        frameLayout.addView(noConnectionView);

        // There is no top pull row, only the Footer at the bottom, so pulling up past the end is
        // the one overscroll action.
        OverscrollingListView listView = new OverscrollingListView(context, null, new Footer(context));
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        frameLayout.addView(listView);
    }

    @Override
    public void onResume() {
        // The first page is fetched again on each resume.
        refresh();
    }

    @Override
    public void onNetworkStateChanged(boolean connected) {
        // The page refreshes only when the connection comes back. The refresh is posted, so it
        // runs later from the view's message queue rather than inside this callback.
        if (connected) {
            post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * Fetches the first page. Its activities go to the top and replace the same instances lower
     * down, so pages loaded further on stay in the list.
     */
    private void refresh() {
        // The page-wide spinner appears only when nothing is held; with activities already held,
        // the list stays visible while it refreshes.
        if (activities.size() == 0) {
            setLoading(true);
        }
        load(0, new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                ResourceFactory<Activity> page = ((GetActivities) operation).activities;
                // For example, with [C, D, A, B] held and a first page of [E, A, B], removing
                // leaves [C, D] and prepending gives [E, A, B, C, D].
                for (Activity activity : page) {
                    activities.remove(activity);
                }
                activities.prepend(page);
                showResult(true);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // On failure the held list is kept; the offline placeholder shows only if it is
                // empty.
                showResult(false);
            }
        });
    }

    private void load(int offset, OperationObserver observer) {
        GetActivities getActivities = new GetActivities();
        // The group, when given, is the target; otherwise the target is the game entity's guid
        // from the session.
        getActivities.target = group != null ? group : session.get(Session.Entity.Type.GAME).getGuid();
        getActivities.tags = tags;
        // The offset counts items already held; refresh passes 0, and the footer passes the
        // current size.
        getActivities.offset = offset;
        getActivities.setObserver(observer);
        operationHandler.sendOperation(getActivities);
    }

    /**
     * An empty feed shows its placeholder, a failure with nothing to show the offline one.
     */
    private void showResult(boolean success) {
        setLoading(false);
        adapter.notifyDataSetChanged();
        // Success with nothing held shows the empty placeholder, and failure with nothing held
        // shows the offline one. With anything held, both stay hidden.
        emptyView.setVisibility(success && activities.size() == 0 ? View.VISIBLE : View.GONE);
        noConnectionView.setVisibility(!success && activities.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Footer that appends the page after the activities held once it is pulled past point.
     */
    private class Footer extends LinearLayout implements OverscrollingListView.OnOverscrollListener {
        /**
         * One scaled 64 serves as the release threshold, the height held open while loading, and
         * the spinner's height.
         */
        private int point = scale(64);

        public Footer(Context context) {
            super(context);
            // Gravity top keeps the spinner at the top edge of the footer as the row opens.
            setGravity(Gravity.TOP);

            LoadingIndicator loadingIndicator = new LoadingIndicator(context);
            loadingIndicator.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point));
            loadingIndicator.setPadding(scale(8), scale(8), scale(8), scale(8));
            addView(loadingIndicator);
        }

        public void onVisiblePixelsChanged(int pixels) {
        }

        public int onReleasedAt(int pixels, final OverscrollingListView.OnOverscrollActionDoneListener listener) {
            // A release short of the threshold returns 0, which closes the row without loading.
            if (pixels < point) {
                return 0;
            }
            // For example, with 20 activities held, the request starts at offset 20.
            load(activities.size(), new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    activities.append(((GetActivities) operation).activities);
                    adapter.notifyDataSetChanged();
                    // The row is closed on success and on failure alike, so it never stays held
                    // open.
                    listener.onOverscrollActionDone();
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    listener.onOverscrollActionDone();
                }
            });
            // Returning point keeps the footer open at its full height, showing the spinner, until
            // onOverscrollActionDone is called.
            return point;
        }
    }

    /**
     * One activity row per activity; the rows handle their own taps.
     */
    private class ActivityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views come from this adapter's single view type, so convertView is an
            // activity row or null.
            im.getsocial.sdk.UI.components.Activity row = (im.getsocial.sdk.UI.components.Activity) convertView;
            if (row == null) {
                row = new im.getsocial.sdk.UI.components.Activity(getContext(), Activities.this);
                // Feed rows use the line limit, while the detail page's rows pass false.
                row.setMaxLinesLimit(true);
            }
            row.setResource(activities.get(position));
            return row;
        }
    }
}
