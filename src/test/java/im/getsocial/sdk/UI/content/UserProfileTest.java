/*
 * One Game signs in Bob only to learn his guid and then acts as Alice. Follow state is toggled by
 * tapping the view described "Avatar" on Bob's profile and read from the view described
 * "Followers"; followerNames opens the follower list and comes back. A profile closed with Back
 * must not update its count when Bob is followed again from a new one. The test ends by picking
 * the first image in ImageChooser on Alice's own profile and waiting until the upload is done.
 */
package im.getsocial.sdk.UI.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import im.getsocial.sdk.Game;
import im.getsocial.sdk.GetSocial;
import im.getsocial.sdk.UI.components.LoadingIndicator;
import im.getsocial.sdk.UI.components.MultiTextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A player follows another from his profile, finds himself in that player's followers, and
 * unfollows him again; on her own profile she takes a screenshot as her picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w317dp")
public class UserProfileTest {

    /**
     * Created with the test instance, so each test gets its own authenticated Game.
     */
    private final Game game = new Game().authenticate();

    @Test
    public void followAndUnfollowFromTheProfile() {
        game.signIn("bob", "Bob");
        String bob = Game.userGuid();
        game.signIn("alice", "Alice");

        GetSocial.getController().showContentView(new UserProfile(game.activity, bob));
        // Waiting for "0" rather than any value also waits until the profile has loaded its
        // counts.
        Game.waitFor("Bob's profile with no followers", () -> "0".equals(followers()));

        described("Avatar").performClick();
        Game.waitFor("Bob followed", () -> "1".equals(followers()));
        assertEquals("Alice", followerNames());

        described("Avatar").performClick();
        Game.waitFor("Bob unfollowed", () -> "0".equals(followers()));
        assertEquals("", followerNames());

        // closed, the profile follows Bob's counts no more; one opened later does
        TextView closed = (TextView) described("Followers");
        GetSocial.getInstance().handleBackButtonPressed();
        Game.waitFor("profile closed", () -> game.views(UserProfile.class).isEmpty());
        GetSocial.getController().showContentView(new UserProfile(game.activity, bob));
        Game.waitFor("Bob's profile again", () -> "0".equals(followers()));
        described("Avatar").performClick();
        Game.waitFor("Bob followed again", () -> "1".equals(followers()));
        // Bob now has one follower, yet the closed profile's view still shows 0.
        assertEquals("0", closed.getText().toString());

        // on her own profile she takes the game's screenshot, 317 pixels wide, as her picture
        shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Game.closeScreen();
        GetSocial.getController().showContentView(new UserProfile(game.activity, Game.userGuid()));
        Game.waitFor("her profile", () -> described("Avatar") != null);
        described("Avatar").performClick();
        // Picks position 0 of the chooser's grid.
        Game.find(game.find(ImageChooser.class), GridView.class).performItemClick(null, 0, 0);
        // Done once the chooser has closed and no loading indicator is left.
        Game.waitFor("her picture uploaded", () -> game.views(ImageChooser.class).isEmpty() && game.views(LoadingIndicator.class).isEmpty());
    }

    private String followers() {
        View count = described("Followers");
        // null while the profile shows no count yet, so the waits keep polling.
        return count == null ? null : ((TextView) count).getText().toString();
    }

    /** Taps Followers on the profile, reads the names listed under that title, and goes back. */
    private String followerNames() {
        ((View) described("Followers").getParent()).performClick();
        // The list counts as loaded when it is the only UserList, the header reads Followers, and
        // no loading indicator is left.
        Game.waitFor("Bob's followers", () -> game.views(UserList.class).size() == 1
                && "Followers".equals(game.views(MultiTextView.class).get(0).getText().toString())
                && game.views(LoadingIndicator.class).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list lays out its rows
        StringBuilder names = new StringBuilder();
        for (TextView name : Game.views(game.views(UserList.class).get(0), TextView.class)) {
            // Names are joined with no separator: one follower gives "Alice", none gives an empty
            // string.
            names.append(name.getText());
        }
        GetSocial.getInstance().handleBackButtonPressed();
        Game.waitFor("back on the profile", () -> game.views(UserList.class).isEmpty());
        return names.toString();
    }

    private View described(String description) {
        ArrayList<View> found = new ArrayList<View>();
        game.activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }
}
