/*
 * Exercises the settings screen behind its PIN gate: unlocking, saving the license and display
 * toggles, opening Android settings, and turning kiosk mode on and off. Most tests unlock through
 * menu(), click buttons by label, then check toasts and preferences. They also compare boxLog with
 * the exact expected command sequence.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static Activity settings() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    static Activity menu() {
        Activity a = settings();
        // Unlocks with the built-in system PIN, so this works only while no custom one is stored.
        unlock(a, Prefs.SYSTEM_PIN);
        return a;
    }

    @Test public void pinGateTakesSystemOrVenuePin() throws Exception {
        box("SLUK1", false);
        Activity a = settings();
        // An empty entry is refused just like a wrong one.
        for (String wrong : new String[] {"1234", ""}) {
            unlock(a, wrong);
            assertTrue(texts(a).contains("Forkert pinkode."));
            assertFalse(texts(a).contains("Gem licensnøgle"));
        }
        // 4711 is re-entered until the menu appears, so the test does not depend on when that PIN
        // is accepted.
        until(() -> { if (!texts(a).contains("Gem licensnøgle")) unlock(a, "4711"); return texts(a).contains("Gem licensnøgle"); });
        assertTrue(texts(menu()).contains("Gem licensnøgle"));
        Activity b = settings();
        click(b, "Tilbage");
        assertTrue(b.isFinishing());
        Prefs.get(app()).edit().putString(Prefs.KEY_SYSTEM_PIN, "5555").commit();
        Activity c = settings();
        // Once a custom system PIN is stored, the built-in one no longer opens the menu.
        unlock(c, Prefs.SYSTEM_PIN);
        assertFalse(texts(c).contains("Gem licensnøgle"));
        unlock(c, "5555");
        assertTrue(texts(c).contains("Gem licensnøgle"));
    }

    @Test public void licenseSavedTrimmedAndUpperCased() throws Exception {
        box("", false);
        Activity a = menu();
        // With no license entered, activation is refused with a toast.
        click(a, "2. Aktivér kiosk");
        assertEquals("Indtast licensnøglen først", ShadowToast.getTextOfLatestToast());
        click(a, "Gem licensnøgle");
        // The stored server must be empty or start with http. If the save wrote nothing, the
        // default unchanged would survive the replace and fail.
        assertEquals("", Prefs.get(a).getString(Prefs.KEY_SERVER, "unchanged").replaceAll("^http.*", ""));
        assertFalse(Prefs.isConfigured(a) || Prefs.isKiosk(a));
        edit(a, 0).setText(" http://127.0.0.1:1/ ");
        // Worked case: " sluk1 " is saved as SLUK1, trimmed and upper-cased, while the server is
        // only trimmed and keeps its trailing slash.
        edit(a, 1).setText(" sluk1 ");
        click(a, "Gem licensnøgle");
        assertEquals("Licensnøgle gemt", ShadowToast.getTextOfLatestToast());
        assertEquals("SLUK1", Prefs.get(a).getString(Prefs.KEY_LICENSE, null));
        assertEquals("http://127.0.0.1:1/", Prefs.get(a).getString(Prefs.KEY_SERVER, null));
    }

    @Test public void displayTogglesSavedOnClose() throws Exception {
        box("SLUK1", false);
        Activity a = menu();
        for (String t : new String[] {"Vis spillerfotos", "Vis klub/spillested", "Vis stillings-ændringer", "Vis sponsorer i tomgang"}) click(a, t);
        // Toggling alone changes nothing stored; the URL gains all four =0 flags only after Luk
        // closes the screen.
        assertFalse(Prefs.url(a).contains("?"));
        click(a, "Luk");
        assertTrue(a.isFinishing());
        assertTrue(Prefs.url(a).endsWith("/tv/SLUK1?photo=0&club=0&deltas=0&sponsors=0"));
    }

    @Test public void androidSettingsEnableBoxLauncherFirstThenFallBack() throws Exception {
        box("SLUK1", true);
        launcher("com.swe.dgbluancher");
        launcher("com.google.android.tvlauncher");
        // Only the box launcher is disabled, so it is the one package expected to get pm enable
        // before settings open. The enabled launcher and the unregistered com.gone get none.
        app().getPackageManager().setApplicationEnabledSetting("com.swe.dgbluancher", PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        Prefs.setManaged(app(), Arrays.asList("com.swe.dgbluancher", "com.google.android.tvlauncher", "com.gone"));
        Activity a = menu();
        click(a, "Forbind wifi");
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals("pm enable com.swe.dgbluancher\n", boxLog());

        Prefs.setManaged(app(), Arrays.asList());
        // checkActivities makes Robolectric refuse starts that no activity resolves, so the wifi
        // intent fails and the toast shows.
        shadowOf(app()).checkActivities(true);
        click(a, "Forbind wifi");
        assertEquals("Kunne ikke åbne indstillinger på denne boks.", ShadowToast.getTextOfLatestToast());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "com.android.tv.settings";
        ri.activityInfo.name = "com.android.tv.settings.MainSettings";
        // Once a general settings activity resolves, the same button falls back to the plain
        // settings intent.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), ri);
        click(a, "Forbind wifi");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test public void setHomeFailureOpensHomeSettings() throws Exception {
        box("SLUK1", false);
        launcher("com.swe.dgbluancher");
        Activity a = menu();
        // With another launcher registered and no makeHome, the set-home command leaves this app
        // not home, so the screen falls back to the home settings list.
        click(a, "Sæt ZenvoTix TV som startskærm");
        until(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals("Vælg ZenvoTix TV som startskærm i listen.", ShadowToast.getTextOfLatestToast());
        assertEquals("cmd package set-home-activity dk.zenvotix.tv/dk.zenvotix.tv.MainActivity\n", boxLog());
        click(a, "2. Aktivér kiosk");
        // The sleep and idle give any background work time to finish before checking that kiosk
        // stayed off.
        Thread.sleep(1000);
        idle();
        assertFalse(Prefs.isKiosk(a));
    }

    @Test public void activateKiosk() throws Exception {
        box("", false);
        Prefs.setManaged(app(), Arrays.asList("com.swe.dgbluancher"));
        Activity a = menu();
        edit(a, 1).setText("sluk1");
        click(a, "2. Aktivér kiosk");
        until(a::isFinishing);
        assertEquals("Kiosk aktiveret", ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.isKiosk(a));
        assertEquals("SLUK1", Prefs.license(a));
        // Activation clears the managed list. The log holds set-home followed by the same four
        // keep-awake settings the kiosk panel issues.
        assertTrue(Prefs.managed(a).isEmpty());
        assertEquals("cmd package set-home-activity dk.zenvotix.tv/dk.zenvotix.tv.MainActivity\n"
                + "settings put system screen_off_timeout 2147483647\nsettings put secure sleep_timeout -1\n"
                + "settings put global sleep_timeout -1\nsettings put global stay_on_while_plugged_in 7\n", boxLog());
    }

    @Test public void deactivateKioskEnablesManagedPackages() throws Exception {
        box("SLUK1", true);
        Prefs.setManaged(app(), Arrays.asList("com.swe.dgbluancher", "com.gone"));
        Activity a = menu();
        click(a, "Deaktivér kiosk");
        until(() -> "Kiosk deaktiveret".equals(ShadowToast.getTextOfLatestToast()));
        // Unlike the resume path in MainActivityTest, deactivation enables every managed package,
        // com.gone included.
        assertEquals("pm enable com.swe.dgbluancher\npm enable com.gone\n", boxLog());
        assertFalse(Prefs.isKiosk(a));
        assertTrue(Prefs.managed(a).isEmpty());
        assertTrue(texts(a).contains("2. Aktivér kiosk"));
    }

    @Test public void cleanupOpensFromMenu() throws Exception {
        box("SLUK1", false);
        click(menu(), "1. Ryd op på boksen");
        assertTrue(startNext() instanceof CleanupActivity);
    }
}
