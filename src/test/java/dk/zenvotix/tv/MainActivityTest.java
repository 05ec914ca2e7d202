/*
 * Starts the board screen as the box's launcher would, then checks what it loads, when it shows
 * the error panel, how it schedules reloads and which remote keys it answers. Failures are fed
 * straight into the WebView's client. Time is moved with the main looper, so the reload and hint
 * timers run without real waiting.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The launcher start, as the box's launcher makes it. */
    static ActivityController<MainActivity> launch() {
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Fails if the manifest's launcher entry points at some other activity.
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(Activity a) { return a.findViewById(R.id.web); }

    static String error(Activity a) {
        // Asserting visibility first makes each call also check that the panel is showing, not
        // just holding old text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.errorView).getVisibility());
        return ((TextView) a.findViewById(R.id.errorText)).getText().toString();
    }

    /** Marks the page so that a later reload shows. */
    static boolean reloaded(Activity a) {
        // True when anything besides the about:blank marker has loaded since the previous call.
        // Loading the marker again arms the next check, so the first call in a test only resets.
        boolean r = !"about:blank".equals(shadowOf(web(a)).getLastLoadedUrl());
        web(a).loadUrl("about:blank");
        return r;
    }

    static void fail(Activity a, boolean mainFrame) {
        // The request is a dynamic proxy whose isForMainFrame answers mainFrame; every other
        // method returns null.
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), r, new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        // The page is then reported finished as well, so handling that waits for the page end also
        // runs.
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), "x");
    }

    @Test public void notSetUpShowsSetupPanelAndOpensSettings() throws Exception {
        for (boolean kiosk : new boolean[] {false, true}) {
            // Neither a license without kiosk nor kiosk without a license counts as set up. Both
            // runs must show the panel and start settings without loading a page.
            box(kiosk ? "" : "SLUK1", kiosk);
            Activity a = launch().get();
            assertTrue(error(a).startsWith(a.getString(R.string.setup_needed)));
            assertTrue(error(a).endsWith("\n\nVersion 1.4.5 (build 12)"));
            assertNull(shadowOf(web(a)).getLastLoadedUrl());
            assertTrue(startNext() instanceof SettingsActivity);
        }
    }

    @Test public void setUpLoadsBoardFullScreenWithHint() throws Exception {
        box("SLUK1", true);
        Prefs.get(app()).edit().putBoolean(Prefs.KEY_PHOTO, false).putInt(Prefs.KEY_OVERSCAN, 5).commit();
        Activity a = launch().get();
        assertTrue(Boxes.isDefaultHome(a));
        // Photo off and overscan 5 appear as photo=0&overscan=5 on the board URL; toggles left at
        // their defaults add nothing.
        assertEquals(server("stubs/venues.properties") + "/tv/SLUK1?photo=0&overscan=5", shadowOf(web(a)).getLastLoadedUrl());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNull(shadowOf(a).getNextStartedActivity());
        View hint = a.findViewById(R.id.hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Six seconds of looper time is enough for the hint to hide.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(View.GONE, hint.getVisibility());
    }

    @Test public void errorsShowPanelThatOpensSettings() throws Exception {
        box("SLUK1", true);
        Activity a = launch().get();
        // A failed subresource must leave the panel hidden; only a main-frame failure shows it.
        fail(a, false);
        assertEquals(View.GONE, a.findViewById(R.id.errorView).getVisibility());
        fail(a, true);
        String tail = "\n\n" + a.getString(R.string.retrying) + "\n\n" + a.getString(R.string.tap_for_settings)
                + "\n\nVersion 1.4.5 (build 12)";
        assertEquals(a.getString(R.string.cannot_reach, server("stubs/venues.properties"))
                + "\nnet::ERR_CONNECTION_REFUSED" + tail, error(a));
        // With the license cleared, the no_key text takes the place of the cannot_reach line and
        // the connection description.
        Prefs.get(a).edit().putString(Prefs.KEY_LICENSE, "").commit();
        fail(a, true);
        assertEquals(a.getString(R.string.no_key) + tail, error(a));
        a.findViewById(R.id.errorView).performClick();
        assertTrue(startNext() instanceof SettingsActivity);

        box("SLUK1", true);
        // With the network off, the panel names no_network and no page is loaded at all.
        network(false);
        a = launch().get();
        assertTrue(error(a).contains("\n" + a.getString(R.string.no_network) + "\n"));
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void retryReloadsWhileFailedAndRefreshWhileFine() throws Exception {
        box("SLUK1", true);
        ActivityController<MainActivity> c = launch();
        Activity a = c.get();
        // Clears the marker set by the first load.
        reloaded(a);
        // Ten seconds on a good page bring no reload, but six hours bring the periodic refresh.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(reloaded(a));
        shadowOf(a.getMainLooper()).idleFor(Duration.ofHours(6));
        assertTrue(reloaded(a));
        // After a main-frame failure, a reload comes within ten seconds.
        fail(a, true);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(reloaded(a));
        // While paused, neither retry nor refresh runs, even after seven hours; after destroy,
        // nothing runs either.
        c.pause();
        fail(a, true);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofHours(7));
        assertFalse(reloaded(a));
        c.resume();
        reloaded(a);
        c.pause().stop().destroy();
        shadowOf(a.getMainLooper()).idleFor(Duration.ofHours(7));
        assertFalse(reloaded(a));
    }

    @Test public void remoteKeysOpenSettingsOrReload() throws Exception {
        box("SLUK1", true);
        Activity a = launch().get();
        // Back opens settings like the menu keys and must not finish the board screen.
        for (int key : new int[] {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_BACK}) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertTrue(startNext() instanceof SettingsActivity);
            assertFalse(a.isFinishing());
        }
        // Each key is checked against a fresh marker, so one reload cannot count for the next key.
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_R}) {
            reloaded(a);
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertTrue(reloaded(a));
        }
    }

    @Test public void resumeInKioskHealsLauncherState() throws Exception {
        box("SLUK1", true);
        launcher("com.swe.dgbluancher");
        // com.gone is managed but never registered as a launcher, so it is expected to be dropped
        // without a pm enable.
        Prefs.setManaged(app(), Arrays.asList("com.swe.dgbluancher", "com.gone"));
        launch();
        assertTrue(Prefs.managed(app()).isEmpty());
        until(() -> boxLog().contains("pm enable com.swe.dgbluancher\n"));
        // Setting this app as home comes before the managed launcher is enabled again.
        assertTrue(boxLog().startsWith("cmd package set-home-activity dk.zenvotix.tv/dk.zenvotix.tv.MainActivity\n"));
        assertFalse(boxLog().contains("com.gone"));
    }

    @Test public void setUpBoxChecksForUpdate() throws Exception {
        box("SLUK1", true);
        // A last check six hours back makes one due at launch.
        lastCheck(-6L * 60 * 60 * 1000);
        Activity a = launch().get();
        until(() -> boxLog().contains("pm install -r " + a.getCacheDir() + "/zenvotix-tv-update.apk\n"));
    }
}
