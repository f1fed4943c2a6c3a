/*
 * Builds UnitySDKActivity through its full setup, then checks that the SDK's controller took that
 * activity, that Back is refused with nothing open, that Back closes the invite screen, and that
 * pause, resume and pause run without error. The main looper is drained after each step so that
 * work posted to it runs before the checks.
 */
package im.getsocial.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import im.getsocial.sdk.UI.content.SmartInvite;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK hosted by a Unity game: UnitySDKActivity forwards create, resume and pause, and Back
 * goes to the SDK first.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    @Test
    public void theUnityActivityRunsTheLayerThroughItsLifecycleAndBack() {
        ActivityController<UnitySDKActivity> host = Robolectric.buildActivity(UnitySDKActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View window = host.get().getWindow().getDecorView();
        assertSame(host.get(), GetSocial.getController().getActivity());
        // With no screen open the SDK refuses Back, leaving it to the host.
        assertFalse(GetSocial.getInstance().handleBackButtonPressed());

        GetSocial.getInstance().open(GetSocial.VIEW_INVITE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Game.find(window, SmartInvite.class));

        assertTrue(GetSocial.getInstance().handleBackButtonPressed());
        // 300 ms outlasts the 200 ms close, so the invite view is expected gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(Game.find(window, SmartInvite.class));

        // Pause, resume and pause again; the test passes if none of these throws.
        host.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
