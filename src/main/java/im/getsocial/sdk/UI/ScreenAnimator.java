package im.getsocial.sdk.UI;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

import im.getsocial.sdk.GetSocial;

/**
 * Opens and closes a Screen: the dim view fades, the window panel scales and/or fades as the
 * configuration's animation style for Property.WINDOW says (GetSocial.ANIMATION_*; 0 = fade and
 * scale).
 */
public class ScreenAnimator {

    private static final long DURATION = 200;

    private int windowWidth, windowHeight;

    public ScreenAnimator(int windowWidth, int windowHeight) {
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
    }

    public void animateIn(View background, View screen) {
        background.startAnimation(fade(0, 1));
        screen.startAnimation(panel(true));
    }

    /**
     * The listener's onAnimationEnd runs once, on the main thread, after the duration, whether or
     * not the views were drawn meanwhile.
     */
    public void animateOut(View background, View screen, final Animation.AnimationListener listener) {
        background.startAnimation(fade(1, 0));
        final Animation animation = panel(false);
        screen.startAnimation(animation);
        listener.onAnimationStart(animation);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAnimationEnd(animation);
            }
        }, DURATION);
    }

    private Animation panel(boolean in) {
        int style = GetSocial.getInstance().getConfiguration().getAnimationStyle(Property.WINDOW);
        AnimationSet set = new AnimationSet(true);
        if (style != GetSocial.ANIMATION_FADE) {
            // Pure scaling starts from nothing; combined with a fade a small zoom is enough.
            float from = style == GetSocial.ANIMATION_SCALE ? 0 : 0.8f;
            set.addAnimation(in ? new ScaleAnimation(from, 1, from, 1, windowWidth / 2f, windowHeight / 2f)
                    : new ScaleAnimation(1, from, 1, from, windowWidth / 2f, windowHeight / 2f));
        }
        if (style != GetSocial.ANIMATION_SCALE) {
            set.addAnimation(in ? fade(0, 1) : fade(1, 0));
        }
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(DURATION);
        set.setFillAfter(true);
        return set;
    }

    private Animation fade(float from, float to) {
        Animation animation = new AlphaAnimation(from, to);
        animation.setDuration(DURATION);
        animation.setFillAfter(true);
        return animation;
    }
}
