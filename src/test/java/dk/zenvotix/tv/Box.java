/*
 * Test helpers: the stand-ins from stubs/ as the app meets them (the board server on a free port,
 * the root shell's command log), and the steps Android takes under Robolectric.
 */
package dk.zenvotix.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

final class Box {
    private Box() { }

    static final Map<String, String> servers = new HashMap<>();

    /** The board server stand-in on a free local port, serving the given data file. */
    static synchronized String server(String data) throws Exception {
        if (!servers.containsKey(data)) {
            Process p = new ProcessBuilder("java", "stubs/BoardServer.java", "0", data).redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8));
            String first = out.readLine();
            servers.put(data, first.substring(first.indexOf("http://")));
            new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
        }
        return servers.get(data);
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** An online box with an empty root log and no update check due; license and kiosk as given. */
    static Application box(String license, boolean kiosk) throws Exception {
        network(true);
        Files.write(log(), new byte[0]);
        lastCheck(Long.MAX_VALUE / 2);
        Prefs.get(app()).edit().putString(Prefs.KEY_SERVER, server("stubs/venues.properties"))
                .putString(Prefs.KEY_LICENSE, license).putBoolean(Prefs.KEY_KIOSK, kiosk).commit();
        return app();
    }

    static void lastCheck(long at) throws Exception {
        Field f = TvUpdater.class.getDeclaredField("lastCheck");
        f.setAccessible(true);
        f.set(null, at);
    }

    static void network(boolean on) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, on, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    static Path log() { return Paths.get(System.getenv("BOX_LOG")); }

    /** The command lines the box's tools in stubs/bin were run with. */
    static String boxLog() throws Exception { return new String(Files.readAllBytes(log()), UTF_8); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, giving the app's threads up to 20 s. */
    static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 400 && !c.call(); i++) { Thread.sleep(50); idle(); }
        assertTrue(c.call());
    }

    /** Another installed launcher, which the package manager then resolves home to. */
    static void launcher(String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName c = new ComponentName(pkg, pkg + ".Home");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, home());
    }

    /** What the box's package manager does after set-home-activity for this app. */
    static void makeHome() {
        app().getPackageManager().addPreferredActivity(home(), IntentFilter.MATCH_CATEGORY_EMPTY, null,
                new ComponentName(app(), MainActivity.class));
    }

    static IntentFilter home() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    /** Starts the activity the app asked for last, as Android does: it must resolve through the manifest. */
    static Activity startNext() throws Exception {
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertNotNull(i);
        assertNotNull(i.toString(), app().getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY));
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
                .setup().get();
    }

    /** Every text on screen, one a line. */
    static String texts(Activity a) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        }
        return sb.toString();
    }

    static List<View> views(View v, List<View> out) {
        if (!v.isShown()) return out;
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Clicks the view showing exactly this text, or its clickable parent. */
    static void click(Activity a, String text) {
        View hit = null;
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) {
            if (hit == null && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) hit = v;
        }
        assertNotNull(text, hit);
        while (!hit.isClickable()) hit = (View) hit.getParent();
        hit.performClick();
        idle();
    }

    static EditText edit(Activity a, int n) {
        List<EditText> edits = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<View>())) if (v instanceof EditText) edits.add((EditText) v);
        return edits.get(n);
    }

    static void unlock(Activity a, String pin) {
        edit(a, 0).setText(pin);
        click(a, a.getString(R.string.kiosk_unlock));
    }
}
