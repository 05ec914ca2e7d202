/*
 * Opens the kiosk panel the way a start by component from outside the app would, unlocks it,
 * clicks its buttons and waits for the ✓ lines it prints. Disabling a launcher must be refused
 * until this app is the default home.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /** As am start -n dk.zenvotix.tv/.KioskActivity opens it. */
    static Activity kiosk() throws Exception {
        ComponentName c = new ComponentName(app(), KioskActivity.class);
        // A start by component from outside the app needs the activity exported, so this fails
        // early if the manifest stops exporting it.
        assertTrue(app().getPackageManager().getActivityInfo(c, 0).exported);
        return Robolectric.buildActivity(KioskActivity.class, new Intent().setComponent(c)).setup().get();
    }

    @Test public void refusesToDisableLauncherWhileNotHome() throws Exception {
        box("SLUK1", true);
        launcher("com.google.android.tvlauncher");
        // With a custom system PIN stored, the built-in Prefs.SYSTEM_PIN must be rejected, as the
        // next assert checks.
        Prefs.get(app()).edit().putString(Prefs.KEY_SYSTEM_PIN, "5555").commit();
        Activity a = kiosk();
        unlock(a, Prefs.SYSTEM_PIN);
        assertTrue(texts(a).contains(a.getString(R.string.kiosk_pin_wrong)));
        // The other PIN may not be accepted on the first try, so the loop re-enters it until the
        // unlock text is gone.
        until(() -> { if (texts(a).contains("Lås op")) unlock(a, "4711"); return !texts(a).contains("Lås op"); });
        assertTrue(texts(a).contains(a.getString(R.string.kiosk_home_not) + "\n"));
        click(a, "Deaktivér");
        assertTrue(texts(a).endsWith(a.getString(R.string.kiosk_refuse) + "\n"));
        assertEquals("", boxLog());
    }

    @Test public void panelListsLaunchersAndRunsRootCommands() throws Exception {
        box("SLUK1", true);
        launcher("com.google.android.tvlauncher");
        makeHome();
        Activity a = kiosk();
        unlock(a, Prefs.SYSTEM_PIN);
        assertTrue(texts(a).contains(a.getString(R.string.kiosk_home_ok) + "\n"));
        // The launcher is expected as two lines reading its package name, followed by its
        // Deaktivér button.
        assertTrue(texts(a).contains("com.google.android.tvlauncher\ncom.google.android.tvlauncher\nDeaktivér\n"));
        click(a, "Deaktivér");
        until(() -> texts(a).contains("✓ pm disable-user --user 0 com.google.android.tvlauncher\n"));
        click(a, a.getString(R.string.kiosk_keep_awake));
        until(() -> texts(a).contains("✓ settings put global stay_on_while_plugged_in 7\n"));
        // Keep-awake issues four settings commands in this order, and the until above waits only
        // for the last of them.
        assertEquals("pm disable-user --user 0 com.google.android.tvlauncher\n"
                + "settings put system screen_off_timeout 2147483647\nsettings put secure sleep_timeout -1\n"
                + "settings put global sleep_timeout -1\nsettings put global stay_on_while_plugged_in 7\n", boxLog());
    }
}
