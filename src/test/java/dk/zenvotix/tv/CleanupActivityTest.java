/*
 * Drives the cleanup screen through its two-press confirm, then checks the commands logged on the
 * box against the report shown on screen.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CleanupActivityTest {

    @Test public void secondPressRunsAllCommandsInOneRootSession() throws Exception {
        box("SLUK1", false);
        Activity a = Robolectric.buildActivity(CleanupActivity.class).setup().get();
        Button run = a.findViewById(R.id.cleanupRun);
        // 8 uninstalls plus 24 disables is 32, yet the log below holds 37 lines, so five more
        // commands run besides those counted.
        assertTrue(texts(a).contains("8 apps afinstalleres og 24 apps slås fra."));
        click(a, "Ryd op");
        assertEquals("Tryk igen for at bekræfte", run.getText().toString());
        assertEquals("", boxLog());
        click(a, "Tryk igen for at bekræfte");
        assertFalse(run.isEnabled());
        until(run::isEnabled);
        assertEquals("Ryd op igen", run.getText().toString());
        String log = boxLog();
        assertEquals(37, log.split("\n").length);
        assertTrue(log.startsWith("pm uninstall com.netflix.mediaclient\n"));
        assertTrue(log.contains("\npm disable com.swe.dgbluancher\n"));
        assertTrue(log.endsWith("\nappops write-settings\n"));
        String shown = texts(a);
        assertTrue(shown.contains("✓ pm uninstall com.netflix.mediaclient\n"));
        // A failed command's error output is expected just above that command's line, which is
        // marked • instead of ✓.
        assertTrue(shown.contains("   Error: Unknown package: cm.aptoidetv.pt\n• pm uninstall cm.aptoidetv.pt\n"));
        // 17 ok plus 20 failed gives 37, one result for each logged line.
        assertTrue(shown.endsWith("\nFærdig: 17 ok, 20 fejlede.\n\n"));
        click(a, "Luk");
        assertTrue(a.isFinishing());
    }
}
