package im.getsocial.sdk.UI.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A ListView with optional pull rows: the top view becomes the first header, the bottom view the
 * last footer (neither selectable; none is added for null). Dragging further while the list sits at
 * that edge opens the row by half the drag and reports the visible pixels; on release the row's
 * onReleasedAt says how far it stays open (0 closes it) until its action is done.
 */
public class OverscrollingListView extends ListView {

    public interface OnOverscrollListener {
        void onVisiblePixelsChanged(int pixels);

        /**
         * @return the height to keep open until the listener is told, 0 to close at once
         */
        int onReleasedAt(int pixels, OnOverscrollActionDoneListener listener);
    }

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }

    private Edge top, bottom;
    private float downY, lastY;
    private boolean dragging;
    private int touchSlop;

    public OverscrollingListView(Context context, View topView, View bottomView) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if (topView != null) {
            top = new Edge(context, topView, true);
            addHeaderView(top, null, false);
        }
        if (bottomView != null) {
            bottom = new Edge(context, bottomView, false);
            addFooterView(bottom, null, false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves within the touch slop stay taps.
                if (!dragging && Math.abs(event.getY() - downY) < touchSlop) {
                    break;
                }
                float dy = (event.getY() - lastY) / 2;
                lastY = event.getY();
                if (pull(top, dy, dy > 0 && isAtTop()) | pull(bottom, -dy, dy < 0 && isAtBottom())) {
                    if (!dragging) {
                        // The list and its rows lose the gesture, so no tap or scroll follows.
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release(top);
                    release(bottom);
                    return true;
                }
                break;
        }
        return !dragging && super.dispatchTouchEvent(event);
    }

    /**
     * Grows or shrinks an open row, or opens a closed one when the list is at its edge.
     */
    private boolean pull(Edge edge, float delta, boolean atEdge) {
        if (edge == null || edge.holding || (edge.height == 0 && !atEdge)) {
            return false;
        }
        edge.setHeight(Math.max(0, Math.round(edge.height + delta)));
        edge.listener.onVisiblePixelsChanged(edge.height);
        return true;
    }

    private void release(Edge edge) {
        if (edge != null && !edge.holding && edge.height > 0) {
            int hold = edge.listener.onReleasedAt(edge.height, edge);
            edge.holding = hold > 0;
            edge.setHeight(hold);
        }
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean isAtBottom() {
        return getLastVisiblePosition() == getCount() - 1
                && (getChildCount() == 0 || getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    /**
     * Holds a pull row at an exact height, so it takes no room while closed.
     */
    private class Edge extends FrameLayout implements OnOverscrollActionDoneListener {

        private OnOverscrollListener listener;
        private boolean isTop;
        private boolean holding;
        private int height;

        private Edge(Context context, View view, boolean isTop) {
            super(context);
            this.listener = (OnOverscrollListener) view;
            this.isTop = isTop;
            setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        private void setHeight(int height) {
            if (height != this.height) {
                this.height = height;
                requestLayout();
                if (!isTop && height > 0) {
                    // keeps the growing footer in view
                    setSelectionFromTop(getCount() - 1, OverscrollingListView.this.getHeight() - OverscrollingListView.this.getPaddingBottom() - height);
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override
        public void onOverscrollActionDone() {
            holding = false;
            setHeight(0);
        }
    }
}
