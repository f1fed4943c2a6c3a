/*
 * Checks that configuration changes made between nested beginTransaction and endTransaction calls
 * reach listeners once, when the outermost pair ends. It also checks that each change outside any
 * transaction notifies, and that a listener removing itself during its callback does not make the
 * others miss a change.
 */
package im.getsocial.sdk.UI;

import static org.junit.Assert.assertEquals;

import android.graphics.Typeface;

import im.getsocial.sdk.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /** A host restyling in a transaction hears of it once, when the outermost one ends. */
    @Test
    public void changesInsideATransactionNotifyOnce() {
        Configuration configuration = new Game().getSocial.getConfiguration();
        // A one-element array lets the anonymous listener count, because a local int captured by
        // it could not be changed from inside it.
        final int[] changes = new int[1];
        configuration.addOnConfigurationChangedListener(new Configuration.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration changed) {
                changes[0]++;
            }
        });
        configuration.beginTransaction();
        configuration.setColor(Property.HEADER, 0xff000000);
        configuration.beginTransaction();
        configuration.setDimension(Property.HEADER, 60);
        configuration.setTextStyle(Property.HEADER, Typeface.DEFAULT, 20, 0xffffffff);
        // Ending the inner transaction leaves the outer one open, so nothing is delivered yet.
        configuration.endTransaction();
        assertEquals(0, changes[0]);
        configuration.set("usePopUpWindowLayer", false);
        configuration.endTransaction();
        assertEquals(1, changes[0]);

        // outside a transaction every change notifies
        configuration.setColor(Property.MODAL, 0);
        assertEquals(2, changes[0]);

        // a listener may remove itself from its callback; the others hear of every change still
        configuration.addOnConfigurationChangedListener(new Configuration.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration changed) {
                changed.removeOnConfigurationChangedListener(this);
            }
        });
        configuration.setColor(Property.MODAL, 1);
        configuration.setColor(Property.MODAL, 2);
        // Two more changes are counted once each, 2 + 2 = 4, so the listener that removed itself
        // did not cost the counting listener a call.
        assertEquals(4, changes[0]);
    }
}
