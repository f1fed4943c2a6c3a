package im.getsocial.sdk.UI;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.Session;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.operation.OperationHandler;

import java.util.Locale;

/**
 * One page of a Screen. Children go either to a vertical static stack that fills the page
 * (addStaticView) or to scrollingContent, a vertical stack inside a ScrollView that stays GONE
 * until the first addScrollingView. Subclasses may also add their own children with RelativeLayout
 * rules.
 */
public class ContentView extends RelativeLayout {

    protected OperationHandler operationHandler;
    protected Session session;
    protected LinearLayout scrollingContent;

    private LinearLayout staticContent;
    private ScrollView scrollView;
    private LoadingIndicator loadingIndicator;
    private Utilities.Scaler scaler;

    private Screen screen;
    private String title;
    /**
     * Pages can be paused or resumed twice (extractContent pauses every page, restore re-adds
     * them), so the hooks fire only when this flag changes.
     */
    private boolean resumed;

    public ContentView(Context context) {
        super(context);
        operationHandler = OperationHandler.getInstance();
        session = Session.getInstance();
        scaler = new Utilities.Scaler(context);

        staticContent = new LinearLayout(context);
        staticContent.setOrientation(LinearLayout.VERTICAL);
        staticContent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(staticContent);

        // Fill-viewport lets weighted, zero-height children of scrollingContent share the page height.
        scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        scrollView.setVisibility(View.GONE);
        staticContent.addView(scrollView);

        scrollingContent = new LinearLayout(context);
        scrollingContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollingContent, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(scale(48), scale(48));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingIndicator = new LoadingIndicator(context);
        loadingIndicator.setLayoutParams(layoutParams);
        loadingIndicator.setVisibility(View.GONE);
        addView(loadingIndicator);
    }

    /**
     * Called by the Screen when this page is shown on it, again after a restore. The current title
     * goes to the header at once.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        screen.onTitleChanged(this, title);
    }

    public void resume() {
        if (!resumed) {
            resumed = true;
            onResume();
        }
    }

    public void pause() {
        if (resumed) {
            resumed = false;
            onPause();
        }
    }

    /**
     * Hook for subclasses, called when the page becomes the visible top page.
     */
    public void onResume() {
    }

    /**
     * Hook for subclasses, called when the page stops being the visible top page.
     */
    public void onPause() {
    }

    /**
     * Called once when the page is dropped. Subclasses release their listeners here.
     */
    public void onDestroy() {
        loadingIndicator.setVisibility(View.GONE);
    }

    public void onNetworkStateChanged(boolean connected) {
    }

    public String getTitle() {
        return title;
    }

    /**
     * The Screen shows the title only while this page is on top.
     */
    public void setTitle(String title) {
        this.title = title;
        if (screen != null) {
            screen.onTitleChanged(this, title);
        }
    }

    /**
     * The name reported as the source when this page opens a screen.
     */
    protected String getNameForAnalytics() {
        return getClass().getSimpleName().toLowerCase(Locale.US);
    }

    /**
     * Pushes a page on the current screen.
     */
    public void next(ContentView contentView) {
        GetSocial.getController().showContentView(contentView);
    }

    /**
     * Pops this page if it is the top page; popping the last page closes the screen.
     */
    protected void previous() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null && parent.getChildAt(parent.getChildCount() - 1) == this) {
            GetSocial.getController().removeContentView();
        }
    }

    protected void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) {
            loadingIndicator.bringToFront();
        }
    }

    protected int scale(int value) {
        return scaler.scale(value);
    }

    protected void addStaticView(View view) {
        staticContent.addView(view);
    }

    protected void addScrollingView(View view) {
        scrollView.setVisibility(View.VISIBLE);
        scrollingContent.addView(view);
    }
}
