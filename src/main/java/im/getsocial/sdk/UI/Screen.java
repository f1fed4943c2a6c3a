/*
 * Builds a modal window centered over a dimmed background and keeps a stack of content pages in a
 * horizontal strip, each page as wide as the window's content area. Adding a page appends it and
 * slides the strip left by one page width. Removing slides right by one width per page, then
 * pauses and destroys the popped pages. updatePosition sets a negative left margin so that only
 * the last child shows. Two shared flags coordinate the animations: animatingContent blocks
 * touches on the strip while it slides, and removing makes page removals ignored while a removal
 * or close is running. Back and close go through the GetSocial controller, which disposes the
 * screen.
 */
package im.getsocial.sdk.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.AssetButton;
import im.getsocial.sdk.UI.components.MultiTextView;
import im.getsocial.sdk.Utilities;
import im.getsocial.sdk.util.CompatibilityManager;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Screen implements View.OnClickListener {

    /**
     * View ids that onClick switches on to tell the back button from the close button.
     */
    private static final int ID_HEADER = 1;
    private static final int ID_CONTENT = 2;
    private static final int ID_BACK = 3;
    private static final int ID_CLOSE = 5;
    /**
     * Unscaled header button size, scaled before use. The width is also reserved on both sides of
     * the title so the title text does not run under the buttons.
     */
    private static final int SIZE_HEADER_BUTTON_WIDTH = 33;
    private static final int SIZE_HEADER_BUTTON_HEIGHT = 38;

    /**
     * Fetched when the object is created, so the GetSocial instance must already have a
     * configuration before any Screen is built.
     */
    private Configuration configuration = GetSocial.getInstance().getConfiguration();

    /**
     * Holds the dim background and the window. Its window token is what the keyboard is hidden
     * against.
     */
    FrameLayout root;
    private Utilities.Scaler scaler;
    private View background;
    /**
     * Static and read only in the constructor for the window size and page width. They must be set
     * before a Screen is made, and later changes do not resize existing screens.
     */
    public static int windowWidth, windowHeight;

    private RelativeLayout screen, header;
    private AssetButton backButton, closeButton;
    private Title title;
    private LinearLayout content;

    /**
     * Window width minus the content padding on left and right. It is the width of every page and
     * the length of every slide step. For example, 600 with 20 and 20 padding gives 560.
     */
    private int width;
    private boolean animatingContent, removing;
    private ScreenAnimator screenAnimator;

    public Screen(Activity activity) {
        scaler = new Utilities.Scaler(activity);
        root = new FrameLayout(activity);

        // dim
        background = new View(activity) {
            private boolean listen = true;
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if(listen) {
                    listen = false;
                    Screen.this.close(true);
                }
                return true;
            }
        };
        background.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        background.setBackgroundColor(configuration.getColor(Property.MODAL));
        root.addView(background);

        // screen
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        frameLayoutParams.gravity = Gravity.CENTER;
        // Returning true consumes touches inside the window that no child handled. Because the
        // window is drawn above the background in the same FrameLayout, those touches never reach
        // the background and so never close the screen.
        screen = new RelativeLayout(activity) {
            @SuppressWarnings("deprecation")
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                super.onTouchEvent(event);
                return true;
            }
        };
        screen.setLayoutParams(frameLayoutParams);
        CompatibilityManager.viewSetBackground(screen, configuration.getDrawable(Property.WINDOW));
        root.addView(screen);

        // header
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configuration.getDimension(Property.HEADER, scaler));
        header = new RelativeLayout(activity);
        header.setId(ID_HEADER);
        header.setLayoutParams(relativeLayoutParams);
        CompatibilityManager.viewSetBackground(header, configuration.getDrawable(Property.HEADER));

        // back
        relativeLayoutParams = new RelativeLayout.LayoutParams(scaler.scale(SIZE_HEADER_BUTTON_WIDTH), scaler.scale(SIZE_HEADER_BUTTON_HEIGHT));
        relativeLayoutParams.leftMargin = configuration.getDimension(Property.BACK_BUTTON_MARGIN_LEFT, scaler);
        relativeLayoutParams.topMargin = configuration.getDimension(Property.BACK_BUTTON_MARGIN_TOP, scaler);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton = new AssetButton(activity, Property.BACK_BUTTON_NORMAL, Property.BACK_BUTTON_PRESSED);
        backButton.setId(ID_BACK);
        backButton.setLayoutParams(relativeLayoutParams);
        backButton.setContentDescription("Navigation Button");
        backButton.setOnClickListener(this);
        header.addView(backButton);

        // title
        relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.topMargin = configuration.getDimension(Property.TITLE_MARGIN_TOP, scaler);
        // Reserves the back button's margin plus its scaled width. For example, with a margin of
        // 10 and a scaled width of 33, the title starts 43 px from the left.
        relativeLayoutParams.leftMargin = configuration.getDimension(Property.BACK_BUTTON_MARGIN_LEFT, scaler) + scaler.scale(SIZE_HEADER_BUTTON_WIDTH);
        relativeLayoutParams.rightMargin = configuration.getDimension(Property.CLOSE_BUTTON_MARGIN_RIGHT, scaler) + scaler.scale(SIZE_HEADER_BUTTON_WIDTH);
        title = new Title(activity);
        title.setLayoutParams(relativeLayoutParams);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(1);
        header.addView(title);

        // close
        relativeLayoutParams = new RelativeLayout.LayoutParams(scaler.scale(SIZE_HEADER_BUTTON_WIDTH), scaler.scale(SIZE_HEADER_BUTTON_HEIGHT));
        relativeLayoutParams.topMargin = configuration.getDimension(Property.CLOSE_BUTTON_MARGIN_TOP, scaler);
        relativeLayoutParams.rightMargin = configuration.getDimension(Property.CLOSE_BUTTON_MARGIN_RIGHT, scaler);
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton = new AssetButton(activity, Property.CLOSE_BUTTON_NORMAL, Property.CLOSE_BUTTON_PRESSED);
        closeButton.setId(ID_CLOSE);
        closeButton.setLayoutParams(relativeLayoutParams);
        closeButton.setContentDescription("Close Button");
        closeButton.setOnClickListener(this);
        header.addView(closeButton);

        // content
        relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout contentContainer = new FrameLayout(activity);
        contentContainer.setLayoutParams(relativeLayoutParams);
        contentContainer.setPadding(
                configuration.getDimension(Property.CONTENT_MARGIN_LEFT, scaler),
                configuration.getDimension(Property.CONTENT_MARGIN_TOP, scaler),
                configuration.getDimension(Property.CONTENT_MARGIN_RIGHT, scaler),
                configuration.getDimension(Property.CONTENT_MARGIN_BOTTOM, scaler));

        frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        content = new LinearLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // While a slide runs, this returns true without dispatching, so no page receives
                // touches mid-animation.
                return animatingContent || super.dispatchTouchEvent(event);
            }
        };
        content.setId(ID_CONTENT);
        content.setLayoutParams(frameLayoutParams);
        // Horizontal orientation lays the pages side by side, so a slide of one width reveals
        // exactly the neighbouring page.
        content.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(content);

        // screen assembly
        screen.addView(contentContainer);
        screen.addView(header);

        // screen params
        width = windowWidth - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();

        // animate in
        screenAnimator = new ScreenAnimator(windowWidth, windowHeight);
        screenAnimator.animateIn(background, screen);
    }

    /**
     * The title is replaced by clearing it, adding the text in the HEADER style and fading it in
     * over 128 ms. A call from a lower page is ignored; that page's title is shown again only when
     * removeContentViews makes it the top page and reads getTitle.
     */
    public void onTitleChanged(ContentView contentView, String title) {
        // only the topmost content view updates the title
        if (contentView == content.getChildAt(content.getChildCount() - 1)) {
            this.title.clear();
            this.title.addText(title, configuration.getTextStyle(Property.HEADER));
            this.title.fadeIn(128);
        }
    }

    public void onNetworkStateChanged(boolean networkAvailable) {
        // Forwards the state to every page, hidden ones included, from bottom to top.
        int length = content.getChildCount();
        for(int i = 0 ; i < length ; i++) {
            ((ContentView) content.getChildAt(i)).onNetworkStateChanged(networkAvailable);
        }
    }

    @Override
    public void onClick(View view) {
        // Back goes through the controller instead of calling removeContentView here directly. Ids
        // other than back and close are ignored.
        switch (view.getId()) {
            case ID_BACK:
                GetSocial.getController().removeContentView();
                break;
            case ID_CLOSE:
                close(true);
                break;
        }
    }

    /**
     * Hides the keyboard and sets removing so that page removals are ignored during the fade-out.
     * When the animation ends, the controller removes this screen with the given flag, and
     * removing is cleared. Every call in this class passes true.
     */
    protected void close(final boolean forever) {
        // keyboard
        InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        removing = true;
        screenAnimator.animateOut(background, screen, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                GetSocial.getController().removeScreen(Screen.this, forever);
                removing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void onDispose() {
        // resources
        int length = content.getChildCount();
        // Walks from the top page down. Only the top page is paused, since it is the one that was
        // resumed, and then every page is destroyed. The pages stay in the strip.
        for(int i = length - 1 ; i >= 0 ; i--) {
            ContentView contentView = (ContentView) content.getChildAt(i);
            if(i == length-1) contentView.pause();
            contentView.onDestroy();
        }
    }

    public void addContentView(final ContentView contentView) {
        // keyboard
        InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);

        // cleanup
        if (content.getChildCount() >= 20) {
            ((ContentView) content.getChildAt(0)).onDestroy();
            content.removeViewAt(0);
            updatePosition();
        }

        // width of the ContentView must be fixed for good animation
        contentView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(contentView);
        // The first page needs no slide: it is positioned, bound to this screen and resumed at
        // once.
        if(content.getChildCount() == 1) {
            updatePosition();
            contentView.setScreen(this);
            contentView.resume();
        } else {
            // pause current
            ((ContentView) content.getChildAt(content.getChildCount() - 2)).pause();
            // Set before the slide starts so touches are blocked for its whole length.
            animatingContent = true;
            // Slides one page width left. fillAfter keeps the shifted position until
            // onAnimationEnd applies the same offset as a margin. Setting the margin before
            // clearAnimation keeps the view in place when the translation is dropped.
            TranslateAnimation animation = new TranslateAnimation(0, -width, 0, 0);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setFillAfter(true);
            animation.setDuration(128);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    animatingContent = false;
                    updatePosition();
                    content.clearAnimation();
                    // The new page is bound and resumed only after the slide, so it does not run
                    // while still moving.
                    contentView.setScreen(Screen.this);
                    contentView.resume();
                }
            });
            content.startAnimation(animation);
            // The title fades out over half the slide time, which is 64 ms.
            title.fadeOut(animation.getDuration() / 2);
        }

        // The back button shows only when more than one page is stacked.
        backButton.setVisibility(content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    public void removeContentView() {
        removeContentViews(1);
    }

    public void removeContentViews(final int count) {
        // keyboard
        InputMethodManager imm = (InputMethodManager) root.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        // While a removal or close is in progress the call is dropped, not queued.
        if(!removing) {
            // Removing as many pages as exist, or more, closes the whole screen instead of
            // emptying the strip.
            if(content.getChildCount() <= count) {
                close(true);
            } else {
                removing = true;
                animatingContent = true;
                // Slides right by one width per page over 128 ms per page. For example, a count of
                // 2 with a width of 560 moves 1120 px in 256 ms.
                TranslateAnimation animation = new TranslateAnimation(0, width * count, 0, 0);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setFillAfter(true);
                animation.setDuration(count * 128);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animatingContent = false;
                        // Each pass takes the current last child, so count pages come off the top.
                        // Each is removed, then paused and destroyed.
                        for (int i = 0; i < count; i++) {
                            ContentView contentView = (ContentView) content.getChildAt(content.getChildCount() - 1);
                            content.removeViewAt(content.getChildCount() - 1);
                            contentView.pause();
                            contentView.onDestroy();
                        }
                        // The page now on top is resumed, and its own title is applied here
                        // because it was ignored while the page was covered.
                        ContentView contentView = (ContentView) content.getChildAt(content.getChildCount() - 1);
                        contentView.resume();
                        backButton.setVisibility(content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
                        updatePosition();
                        content.clearAnimation();
                        Screen.this.title.clear();
                        Screen.this.title.addText(contentView.getTitle(), configuration.getTextStyle(Property.HEADER));
                        Screen.this.title.fadeIn(128);
                        Screen.this.removing = false;
                    }
                });

                content.startAnimation(animation);
                // The title fades out over the full slide duration, not half as in addContentView.
                title.fadeOut(animation.getDuration());
            }
        }
    }

    /**
     * Pauses every page, including ones already paused, and returns them in bottom-to-top order.
     * They stay children of the strip.
     */
    public ArrayList<ContentView> extractContent() {
        ArrayList<ContentView> contentViews = new ArrayList<>();
        int length = content.getChildCount();
        for(int i = 0 ; i < length ; i++) {
            ContentView contentView = (ContentView) content.getChildAt(i);
            contentView.pause();
            contentViews.add(contentView);
        }
        return contentViews;
    }

    private void updatePosition() {
        ViewGroup.MarginLayoutParams linearLayoutParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        // The left margin is -width × (pages - 1), so the last page lines up with the window. For
        // example, 3 pages at 560 gives -1120.
        linearLayoutParams.setMargins(-width * (content.getChildCount() - 1), 0, 0, 0);
        content.setLayoutParams(linearLayoutParams);
    }

    /**
     * Header title with one reusable alpha animation for each direction. fillAfter keeps the final
     * alpha, so after fadeOut the title stays invisible until the next fadeIn, and starting one
     * animation replaces any that is running.
     */
    private class Title extends MultiTextView {

        private AlphaAnimation fadeIn, fadeOut;

        public Title(Context context) {
            super(context);
            fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setFillAfter(true);
            fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setFillAfter(true);
        }

        public void fadeIn(long duration) {
            // The duration is set on the shared animation on every call, so each fade uses the
            // value passed most recently.
            fadeIn.setDuration(duration);
            startAnimation(fadeIn);
        }

        public void fadeOut(long duration) {
            fadeOut.setDuration(duration);
            startAnimation(fadeOut);
        }
    }
}
