/*
 * Host runner behind ./start, not a test: runs the app under Robolectric as the box runs it. It
 * plays Android and the remote and no more. It installs the box's packages from
 * stubs/box-packages.txt, applies the root commands that the stand-in tools in stubs/bin write to
 * $BOX_LOG, sends BOOT_COMPLETED, starts the launcher activity, follows startActivity and finish,
 * fetches the URLs the WebView loads, and reads the remote's commands from standard input:
 * a key name (MENU, BACK, R, MEDIA_PLAY…), tap <text>, type <n> <text>, wait <seconds>, boot,
 * start <Activity>, offline and online.
 */
package dk.zenvotix.tv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BoxHost.HostPackageManager.class, BoxHost.HostWebView.class})
public class BoxHost {

    // Prints each failure's stack trace and exits with 1 on any failure, else 0, so the calling
    // script can test the status.
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(BoxHost.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The box's package manager sees each root command as soon as it has run. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class HostPackageManager extends ShadowApplicationPackageManager {
        /**
         * Applies new root log lines first, so a home, disable or uninstall command that the app
         * has just run is already in effect when it resolves an intent, even between settle
         * rounds.
         */
        @Implementation @Override protected ResolveInfo resolveActivity(Intent i, int flags) {
            applyBoxLog();
            return super.resolveActivity(i, flags);
        }
    }

    /** Records each page the app loads, for the host to fetch. */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        @RealObject WebView view;
        /**
         * The normal shadow runs first so getUrl still reports the page for print; the queued pair
         * then waits for fetch.
         */
        @Implementation @Override protected void loadUrl(String url) {
            super.loadUrl(url);
            loads.add(new Object[] {view, url});
        }
    }

    // WebView and URL pairs in load order; fetch takes one from the head per call.
    static final ConcurrentLinkedQueue<Object[]> loads = new ConcurrentLinkedQueue<>();
    static final ConcurrentLinkedQueue<String> amStarts = new ConcurrentLinkedQueue<>();
    // Back stack whose last entry is the front. start pushes, follow and CLEAR_TOP starts pop, and
    // while it is empty front throws.
    static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    static Application app;
    // Byte offset into BOX_LOG up to which lines are applied; run starts it at the file's length
    // so that earlier commands are skipped.
    static long logRead;
    // Toast count already printed; of several toasts between two prints, only the latest appears.
    static int toastsSeen;

    // Sets up in boot order: packages and network, then the boot broadcast, then the launcher
    // activity. Each non-empty input line is then echoed, run, settled and printed until standard
    // input ends, which ends the test successfully.
    @Test public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String log = System.getenv("BOX_LOG");
        if (log != null) logRead = Paths.get(log).toFile().length();
        for (String line : Files.readAllLines(Paths.get("stubs/box-packages.txt"))) install(line.split(" "));
        network(true);
        System.out.println("boot");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // An Exception from one command is printed and the loop goes on.
            try { command(line); } catch (Exception e) { System.out.println("fejl: " + e); }
            settle();
            show();
        }
    }

    /** An installed package of the box; "home" marks one with a home screen activity. */
    static void install(String[] w) {
        // Gives the package just enough data to count as installed and enabled. With home, a
        // component named after the package plus .Home gets the home filter, so the line "a.b
        // home" registers a.b/a.b.Home.
        PackageInfo pi = new PackageInfo();
        pi.packageName = w[0];
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = w[0];
        pi.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(pi);
        if (w.length < 2 || !w[1].equals("home")) return;
        ComponentName c = new ComponentName(w[0], w[0] + ".Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, homeFilter());
    }

    // The same filter serves the other launchers and the preferred activity from
    // set-home-activity, so both answer one home intent.
    static IntentFilter homeFilter() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_HOME);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    static void command(String line) throws Exception {
        // A limit of 3 keeps the text after the second space whole: "type 2 a b" gives type, 2 and
        // "a b". tap takes everything after its first four characters, so its text may hold
        // spaces.
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "tap": tap(line.substring(4)); break;
            // The number counts shown text fields from 1 in tree order. Without text the field is
            // cleared, and a number out of range throws.
            case "type": edits(front().getWindow().getDecorView(), new ArrayList<EditText>())
                    .get(Integer.parseInt(w[1]) - 1).setText(w.length > 2 ? w[2] : ""); break;
            case "wait": waitFor(Double.parseDouble(w[1])); break;
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            // The name is relative to the app's package; NEW_TASK makes start skip it when that
            // class is already in front.
            case "start": start(new Intent().setClassName(app.getPackageName(), app.getPackageName() + "." + w[1])
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); break;
            case "offline": network(false); break;
            case "online": network(true); break;
            default:
                // Any other line is a key name: MENU becomes KEYCODE_MENU, sent as down then up to
                // the front activity.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + line);
                if (code == KeyEvent.KEYCODE_UNKNOWN) { System.out.println("ukendt kommando: " + line); return; }
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    static void network(boolean on) {
        // Only what ConnectivityManager reports changes; fetch does not consult it.
        NetworkInfo ni = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, on,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ni);
    }

    static void tap(String text) {
        // Exact text is tried before a partial match, so "OK" hits a label reading OK before one
        // that merely contains it. The walk then climbs to the first clickable ancestor, since the
        // text may sit in a view that is not clickable.
        View v = find(front().getWindow().getDecorView(), text, true);
        if (v == null) v = find(front().getWindow().getDecorView(), text, false);
        while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) System.out.println("intet at trykke på: " + text);
        else if (!v.isEnabled()) System.out.println("slået fra: " + text);
        else v.performClick();
    }

    static View find(View v, String text, boolean exact) {
        // isShown is false under any hidden ancestor, so hidden subtrees are skipped. Buttons and
        // text fields are TextViews too; the search is depth first and the first hit wins.
        if (!v.isShown()) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (f != null) return f;
            }
        }
        return null;
    }

    static List<EditText> edits(View v, List<EditText> out) {
        // A field under a hidden parent is not shown and is left out.
        if (v.isShown() && v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Moves the app's clock on in 100 steps, in as much real time (at most 10 s), so threads can finish. */
    static void waitFor(double seconds) throws Exception {
        // A step is a hundredth of the wait in milliseconds, at least 1. "wait 30" moves the clock
        // 300 ms per step, 30 s in all, after 100 ms of real sleep each, about 10 s. "wait 0.05"
        // rounds to 1 ms steps, 100 ms in all.
        long step = Math.max(1, (long) (seconds * 10));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(Math.min(100, step));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // Following starts, finishes and loads after each step lets them happen when due, not
            // after the whole wait.
            settle(0);
        }
    }

    static void settle() throws Exception { settle(300); }

    /** Gives the app's threads a moment, then runs what they posted until nothing changes. */
    static void settle(long realMs) throws Exception {
        // The sleep lets worker threads post. Each round runs the looper and the root log, then
        // follows activity changes or, if there are none, fetches one page. A round that changes
        // nothing ends it, and 20 rounds bound an app that keeps loading.
        Thread.sleep(realMs);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            applyBoxLog();
            if (!follow() && !fetch()) return;
        }
    }

    /** Applies the root commands that the box's tools have logged since the last look. */
    static synchronized void applyBoxLog() {
        String log = System.getenv("BOX_LOG");
        if (log == null || app == null) return;
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            f.seek(logRead);
            PackageManager pm = app.getPackageManager();
            for (String line; (line = f.readLine()) != null; ) {
                // readLine turns each byte into one char, so re-encoding as ISO-8859-1 and
                // decoding as UTF-8 restores non-ASCII text.
                line = new String(line.getBytes("ISO-8859-1"), UTF_8);
                System.out.println("box: " + line);
                String[] w = line.split(" ");
                // The last word is the target: a package name, or a component such as pkg/.Cls,
                // which unflattenFromString expands.
                String last = w[w.length - 1];
                if (line.contains("set-home-activity " + app.getPackageName() + "/")) {
                    pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, null,
                            ComponentName.unflattenFromString(last));
                } else if (line.startsWith("am start -n " + app.getPackageName() + "/")) {
                    amStarts.add(ComponentName.unflattenFromString(last).getClassName());
                } else if (!installed(last)) {
                    continue;
                } else if (line.startsWith("pm enable ")) {
                    pm.setApplicationEnabledSetting(last, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                } else if (line.startsWith("pm disable")) {
                    pm.setApplicationEnabledSetting(last, PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
                } else if (line.startsWith("pm uninstall ")) {
                    shadowOf(pm).removePackage(last);
                }
            }
            // Saved after the read, so the next call starts at the first unapplied line.
            logRead = f.getFilePointer();
        } catch (java.io.IOException ignored) { }
    }

    static boolean installed(String pkg) {
        try { app.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    static Activity front() { return stack.get(stack.size() - 1).get(); }

    /** Follows the app's startActivity and finish calls; returns whether anything changed. */
    static boolean follow() throws Exception {
        boolean changed = false;
        // The for update sets changed only after a body has run, so only when something was
        // polled.
        for (String c; (c = amStarts.poll()) != null; changed = true) {
            start(new Intent().setClassName(app.getPackageName(), c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; changed = true) start(i);
        // Walking from the top down keeps removals from shifting unvisited entries. If the front
        // finishes, the entry beneath it is restarted and resumed: [Main, Settings] with Settings
        // finishing leaves Main resumed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            stack.remove(i).pause().stop().destroy();
            if (top && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            changed = true;
        }
        return changed;
    }

    static void start(Intent i) throws Exception {
        ComponentName c = i.getComponent();
        // Implicit intents and other packages' activities are only named, by action or else by
        // component.
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            System.out.println("opens " + (i.getAction() != null ? i.getAction() : c));
            return;
        }
        // Without NEW_TASK, the same class is pushed again.
        if (!stack.isEmpty() && front().getClass().getName().equals(c.getClassName())
                && (i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) return;   // already in front
        // The first entry of the same class and all entries above it are destroyed: [Main,
        // Settings, Kiosk] with Settings leaves [Main] before the push. The loop then ends, since
        // the stack has shrunk to k.
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int k = 0; k < stack.size(); k++) {
                if (!stack.get(k).get().getClass().getName().equals(c.getClassName())) continue;
                while (stack.size() > k) stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        }
        // The old front pauses before the new activity is set up and stops after the new one is
        // resumed, in Android's lifecycle order.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> n =
                Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i).setup();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        stack.add(n);
    }

    /** Fetches the next page the WebView loads, and tells its client as Android does. */
    static boolean fetch() {
        // One load per call; returns false only when none is waiting, which lets settle stop.
        Object[] load = loads.poll();
        if (load == null) return false;
        WebView web = (WebView) load[0];
        String url = (String) load[1];
        WebViewClient client = shadowOf(web).getWebViewClient();
        System.out.println("loads " + url);
        try {
            String host = Uri.parse(url).getHost();
            // Only loopback hosts are fetched; any other host fails as an unresolved name.
            if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) throw new UnknownHostException(host);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            int code = c.getResponseCode();
            // At status 400 or above the error stream is read, and a null stream counts as an
            // empty page. The title is the first title element that fits on one line, or empty.
            InputStream s = code < 400 ? c.getInputStream() : c.getErrorStream();
            Matcher m = Pattern.compile("<title>(.*?)</title>")
                    .matcher(s == null ? "" : new String(s.readAllBytes(), UTF_8));
            System.out.println("page " + code + " " + (m.find() ? m.group(1) : ""));
        } catch (Exception e) {
            // Maps a failed name lookup, a refused connection, and any other exception, timeouts
            // included, to a timeout. Each reports ERROR_CONNECT before onPageFinished, which also
            // follows a successful load.
            final String desc = e instanceof UnknownHostException ? "net::ERR_NAME_NOT_RESOLVED"
                    : e instanceof ConnectException ? "net::ERR_CONNECTION_REFUSED" : "net::ERR_TIMED_OUT";
            System.out.println("page " + desc);
            client.onReceivedError(web, mainFrame(url), new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                @Override public CharSequence getDescription() { return desc; }
            });
        }
        client.onPageFinished(web, url);
        return true;
    }

    static WebResourceRequest mainFrame(final String url) {
        // isForMainFrame is true, so the error counts as the page's own and not a subresource's.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Prints the front activity, its visible texts, any new toast and the WebView's URL. */
    static void show() {
        if (stack.isEmpty()) { System.out.println("== (ingen aktivitet)"); return; }
        System.out.println("== " + front().getClass().getSimpleName());
        print(front().getWindow().getDecorView());
        // shownToastCount is a running total, so a value above toastsSeen means a toast appeared
        // since the last print.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println();
    }

    static void print(View v) {
        if (!v.isShown()) return;
        // Checks go from the most specific class: CheckBox extends Button, and both Button and
        // EditText extend TextView. An empty field shows its hint.
        if (v instanceof WebView) {
            System.out.println("   web: " + ((WebView) v).getUrl());
        } else if (v instanceof CheckBox) {
            System.out.println("   [" + (((CheckBox) v).isChecked() ? "x" : " ") + "] " + ((CheckBox) v).getText());
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println("   <" + (e.getText().length() > 0 ? e.getText() : e.getHint()) + ">");
        } else if (v instanceof Button) {
            System.out.println("   [" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (slået fra)"));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Empty texts are skipped, and extra lines of a text are indented like the first.
            System.out.println("   " + ((TextView) v).getText().toString().replace("\n", "\n   "));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
