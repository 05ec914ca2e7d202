/*
 * Checks that the updater installs a newer build at most once per six hours. It must install
 * nothing when the build matches or the server cannot be reached.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;

import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TvUpdaterTest {

    static void checkAndWait() throws Exception {
        TvUpdater.maybeCheck(app());
        // Waits on the updater's private static running flag through reflection, so renaming that
        // field breaks these tests.
        Field running = TvUpdater.class.getDeclaredField("running");
        running.setAccessible(true);
        until(() -> !(Boolean) running.get(null));
    }

    @Test public void newerBuildInstalledOncePerSixHours() throws Exception {
        box("SLUK1", true);
        lastCheck(SystemClock.elapsedRealtime() - 6L * 60 * 60 * 1000);
        checkAndWait();
        File apk = new File(app().getCacheDir(), "zenvotix-tv-update.apk");
        assertEquals("pm install -r " + apk + "\n", boxLog());
        assertTrue(apk.length() > 0);
        // Five hours after the install, the window is still closed; one more hour, six in all,
        // lets a second check install again.
        ShadowSystemClock.advanceBy(Duration.ofHours(5));
        checkAndWait();
        assertEquals("pm install -r " + apk + "\n", boxLog());
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        checkAndWait();
        assertEquals("pm install -r " + apk + "\npm install -r " + apk + "\n", boxLog());
    }

    @Test public void sameBuildOrNoServerInstallsNothing() throws Exception {
        box("SLUK1", true);
        for (String server : new String[] {server("src/test/resources/current-build.properties"), "http://127.0.0.1:1"}) {
            Prefs.get(app()).edit().putString(Prefs.KEY_SERVER, server).commit();
            // The last check is reset on each round so the six-hour gate does not block the second
            // server.
            lastCheck(-6L * 60 * 60 * 1000);
            checkAndWait();
            assertEquals("", boxLog());
        }
    }
}
