/*
 * Checks the boot receiver. On a configured box, a boot broadcast leads, some time after it is
 * handled, to root commands that first set MainActivity as home and then start it twice. It also
 * leads to a startActivity for MainActivity with NEW_TASK and CLEAR_TOP. Other broadcasts, a null
 * intent and an empty license lead to nothing.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    static final String ME = "dk.zenvotix.tv/dk.zenvotix.tv.MainActivity";

    @Test public void bootStartsBoardAsHome() throws Exception {
        box("SLUK1", false);
        // The receiver is also registered for both quick-boot actions.
        for (String action : new String[] {"android.intent.action.QUICKBOOT_POWERON", "com.htc.intent.action.QUICKBOOT_POWERON"}) {
            assertTrue(action, shadowOf(app()).hasReceiverForIntent(new Intent(action)));
        }
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("", boxLog());
        until(() -> boxLog().contains("am start -n " + ME + "\nam start -n " + ME + "\n"));
        assertTrue(boxLog().startsWith("cmd package set-home-activity " + ME + "\n"));
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(ME, i.getComponent().flattenToString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, i.getFlags());
    }

    @Test public void ignoresOtherActionsNullAndUnconfiguredBox() throws Exception {
        box("SLUK1", false);
        new BootReceiver().onReceive(app(), null);
        new BootReceiver().onReceive(app(), new Intent());
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_SCREEN_ON));
        box("", false);
        new BootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Ten seconds of real time lets any delayed work run before the checks that nothing was
        // logged or started.
        Thread.sleep(10000);
        idle();
        assertEquals("", boxLog());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
