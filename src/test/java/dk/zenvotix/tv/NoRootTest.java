/*
 * Runs three root paths on a box with no su and checks that each reports missing root instead of
 * running commands: the helper directly, the cleanup screen and the kiosk keep-awake button.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A box without su: surefire's no-root run leaves it off PATH. */
@RunWith(RobolectricTestRunner.class)
public class NoRootTest {

    @Test public void withoutSuEachRootPathSaysSo() throws Exception {
        final List<String> lines = new ArrayList<>();
        // runSu reports failure and passes exactly one line to the consumer.
        assertFalse(Boxes.runSu(new String[] {"pm enable com.swe.dgbluancher"}, lines::add));
        assertEquals(Arrays.asList("Ingen root (su) på boksen."), lines);

        Activity a = Robolectric.buildActivity(CleanupActivity.class).setup().get();
        Button run = a.findViewById(R.id.cleanupRun);
        click(a, "Ryd op");
        click(a, "Tryk igen for at bekræfte");
        until(run::isEnabled);
        assertEquals("Ryd op igen", run.getText().toString());
        // The cleanup log holds only the no-root message, with no command lines before it.
        assertEquals(a.getString(R.string.cleanup_no_root) + "\n", ((android.widget.TextView) a.findViewById(R.id.cleanupLog)).getText().toString());

        Activity k = Robolectric.buildActivity(KioskActivity.class).setup().get();
        unlock(k, Prefs.SYSTEM_PIN);
        click(k, k.getString(R.string.kiosk_keep_awake));
        // The kiosk panel prints its working line first, then the no-root message.
        until(() -> texts(k).endsWith(k.getString(R.string.kiosk_working) + "\n" + k.getString(R.string.kiosk_no_root) + "\n"));
    }
}
