/*
 * Builds, entirely in code, a PIN gate that unlocks an admin panel. The panel lists every other
 * app that answers the home intent, with a button per app that enables or disables it through a
 * root shell. onCreate adds the gate and a hidden panel, then fetches the location PIN in the
 * background. The gate accepts the system PIN from Prefs, or that fetched PIN once it has arrived.
 * Commands run on worker threads in runSu, which posts their output line by line to the
 * main-thread handler for the log view and can rebuild the launcher list afterwards.
 */
package dk.zenvotix.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Kiosk-administration:
 *  - bekræft PIN (lokationens match-historik-slette-PIN) eller systempinnen
 *  - se hvad der findes af startskærme og deaktivér/aktivér dem
 *  - deaktivér ikke uden at TV-appen først er sat som standard-startskærm
 *
 * Kommandoerne køres via su.
 */
public class KioskActivity extends Activity {

    /**
     * gate holds the PIN form, panel stays hidden until a correct PIN is entered, and list is
     * recreated by each buildPanel and refilled by refreshLaunchers.
     */
    private LinearLayout gate, panel, list;
    private EditText pinInput;
    private TextView status, logView;
    /**
     * Written by the fetch thread and read on the UI thread; it stays null until the license API
     * answers with a non-empty PIN, so until then only the system PIN unlocks.
     */
    private String locationPin = null;
    /**
     * Bound to the main looper so worker threads can reach views through log and through the
     * post-command refresh in runSu.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout root;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // dp scales by screen density, for example 24 dp at density 2.0 gives 48 px of padding.
        int p = dp(24);
        root.setPadding(p, p, p, p);
        sv.addView(root);
        setContentView(sv);

        TextView t = new TextView(this);
        t.setText(R.string.kiosk_title);
        t.setTextSize(22);
        root.addView(t);
        TextView intro = new TextView(this);
        intro.setText(R.string.kiosk_intro);
        intro.setPadding(0, dp(8), 0, dp(16));
        root.addView(intro);

        // The gate is added to root before the panel, so the PIN form sits above the panel that
        // replaces it.
        buildGate();
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setVisibility(View.GONE);
        root.addView(panel);
        // Started after the UI is built, so a slow or failed request only delays unlocking with
        // the location PIN.
        fetchLocationPin();
    }

    private void buildGate() {
        gate = new LinearLayout(this);
        gate.setOrientation(LinearLayout.VERTICAL);
        TextView lbl = new TextView(this);
        lbl.setText(R.string.kiosk_pin_label);
        gate.addView(lbl);
        pinInput = new EditText(this);
        pinInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER |
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setHint(R.string.kiosk_pin_hint);
        gate.addView(pinInput);
        status = new TextView(this);
        status.setPadding(0, dp(8), 0, dp(8));
        gate.addView(status);
        Button ok = new Button(this);
        ok.setText(R.string.kiosk_unlock);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimmed so stray spaces don't fail the match; an empty entry matches neither
                // PIN, because locationPin is only ever set to a non-empty value.
                String pin = pinInput.getText().toString().trim();
                if (Prefs.systemPin(KioskActivity.this).equals(pin) ||
                        (locationPin != null && locationPin.equals(pin))) {
                    gate.setVisibility(View.GONE);
                    panel.setVisibility(View.VISIBLE);
                    // The panel is built lazily on unlock; buildPanel clears it first, so a
                    // rebuild never duplicates rows.
                    buildPanel();
                } else {
                    // The gate stays visible for another attempt, and attempts are not limited.
                    status.setText(getString(R.string.kiosk_pin_wrong));
                }
            }
        });
        gate.addView(ok);
        root.addView(gate);
    }

    /** Hent lokations delete-PIN fra licens-API'et så site-brugeren også kan låse op. */
    private void fetchLocationPin() {
        // The license is URI-encoded so it stays a single path segment; Prefs.server already
        // supplies a scheme and strips trailing slashes.
        final String u = Prefs.server(this) + "/api/licenses/" + Uri.encode(Prefs.license(this));
        new Thread(new Runnable() { public void run() {
            HttpURLConnection c = null;
            try {
                // Any failure, including an HTTP error status that makes getInputStream throw,
                // ends in the silent catch and leaves locationPin null.
                c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(8000); c.setReadTimeout(8000);
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder sb = new StringBuilder(); String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
                String body = sb.toString();
                // A plain text search instead of JSON parsing: the key must be followed directly
                // by colon and quote. For {"matchHistoryDeletePin":"4711"}, s lands just after the
                // opening quote and e on the closing one, giving 4711.
                int i = body.indexOf("\"matchHistoryDeletePin\":\"");
                if (i >= 0) {
                    int s = i + "\"matchHistoryDeletePin\":\"".length();
                    int e = body.indexOf('"', s);
                    // e > s rejects an empty value such as "", so an empty PIN can never unlock
                    // the gate.
                    if (e > s) locationPin = body.substring(s, e);
                }
            } catch (Throwable ignored) {
            } finally { if (c != null) c.disconnect(); }
        }}).start();
    }

    /**
     * Reads the default-home state once; each row button captures that value, so it only changes
     * when refreshLaunchers runs again after a command.
     */
    private void buildPanel() {
        panel.removeAllViews();
        final boolean isHome = isDefaultHome();

        TextView home = new TextView(this);
        home.setText(getString(isHome ? R.string.kiosk_home_ok : R.string.kiosk_home_not));
        // The text colour follows the same home check as the message above it.
        home.setTextColor(isHome ? 0xFF10B981 : 0xFFFACC15);
        home.setPadding(0, 0, 0, dp(12));
        panel.addView(home);

        TextView lbl = new TextView(this);
        lbl.setText(R.string.kiosk_launchers);
        panel.addView(lbl);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        panel.addView(list);
        // Rows are filled before the keep-awake button and the log are added, so those two always
        // appear below the list.
        refreshLaunchers(isHome);

        Button stay = new Button(this);
        stay.setText(R.string.kiosk_keep_awake);
        stay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { keepAwake(); } });
        panel.addView(stay);

        // The log view exists only from here on, so messages posted before the first unlock are
        // dropped by the null check in log.
        logView = new TextView(this);
        logView.setPadding(0, dp(12), 0, 0);
        logView.setTextSize(12);
        panel.addView(logView);
    }

    /**
     * Asks the package manager for all default-capable home activities and adds one row with a
     * toggle per package. It skips this app, the "android" package and repeats, because one
     * package may expose several home activities.
     */
    private void refreshLaunchers(final boolean isHome) {
        list.removeAllViews();
        final PackageManager pm = getPackageManager();
        Intent q = new Intent(Intent.ACTION_MAIN);
        q.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> all = pm.queryIntentActivities(q, PackageManager.MATCH_DEFAULT_ONLY);
        List<String> seen = new ArrayList<String>();
        for (ResolveInfo ri : all) {
            final String pkg = ri.activityInfo.packageName;
            if (pkg == null || pkg.equals(getPackageName()) || pkg.equals("android") || seen.contains(pkg)) continue;
            seen.add(pkg);
            // Fallbacks for a failed lookup: the package name serves as the label, and the app is
            // assumed enabled.
            String label = pkg; boolean enabled = true;
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                label = pm.getApplicationLabel(ai).toString();
                enabled = ai.enabled;
            } catch (Throwable ignored) {}

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, dp(6), 0, dp(6));
            TextView name = new TextView(this);
            name.setText(label + "\n" + pkg);
            name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(name);
            final boolean isEnabled = enabled;
            Button btn = new Button(this);
            btn.setText(getString(isEnabled ? R.string.kiosk_disable : R.string.kiosk_enable));
            btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Disabling is refused while this app isn't the default home, so the box can't be
                // left without any home screen; enabling is always allowed. With isHome false and
                // an enabled launcher, only the refusal is logged.
                if (isEnabled && !isHome) {
                    log(getString(R.string.kiosk_refuse));   // beskyt box mod lockout
                    return;
                }
                // Runs asynchronously; runSu rebuilds the list afterwards with a fresh
                // default-home check, which flips this button's label.
                setPackageEnabled(pkg, !isEnabled);
            }});
            row.addView(btn);
            list.addView(row);
        }
        // The list is empty when only this app and the system package answered the home intent.
        if (seen.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.kiosk_no_launchers);
            list.addView(none);
        }
    }

    private boolean isDefaultHome() {
        Intent q = new Intent(Intent.ACTION_MAIN);
        q.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo d = getPackageManager().resolveActivity(q, PackageManager.MATCH_DEFAULT_ONLY);
        // True only when the activity resolved for HOME belongs to this package; a null result
        // counts as not default.
        return d != null && getPackageName().equals(d.activityInfo.packageName);
    }

    private void setPackageEnabled(String pkg, boolean enable) {
        // Enabling uses plain pm enable, while disabling uses disable-user for user 0.
        String cmd = enable ? "pm enable " + pkg : "pm disable-user --user 0 " + pkg;
        runSu(new String[]{cmd}, true);
    }

    /**
     * Writes four settings in one su session without refreshing the list afterwards; 2147483647 is
     * Integer.MAX_VALUE, the largest timeout an int can hold.
     */
    private void keepAwake() {
        runSu(new String[]{
            "settings put system screen_off_timeout 2147483647",
            "settings put secure sleep_timeout -1",
            "settings put global sleep_timeout -1",
            "settings put global stay_on_while_plugged_in 7"
        }, false);
    }

    /** Kør kommandoer via su, log udfald linje for linje. */
    private void runSu(final String[] cmds, final boolean refreshAfter) {
        // Logged before the thread starts, so feedback appears at once.
        log(getString(R.string.kiosk_working));
        new Thread(new Runnable() { public void run() {
            Process p;
            try {
                // If su cannot be started, the failure is logged and nothing else runs, including
                // the list refresh.
                p = Runtime.getRuntime().exec("su");
            } catch (Throwable t) {
                log(getString(R.string.kiosk_no_root));
                return;
            }
            try {
                DataOutputStream os = new DataOutputStream(p.getOutputStream());
                // Each command gets stderr merged into stdout and is followed by an echo of its
                // exit status and its own text. For example, pm enable x prints "__rc=0 (pm enable
                // x)". The final exit closes the shell, so readLine reaches end of stream.
                for (String c : cmds) os.writeBytes(c + " 2>&1; echo \"__rc=$? (" + c + ")\"\n");
                os.writeBytes("exit\n"); os.flush();
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String ln;
                while ((ln = r.readLine()) != null) {
                    // Marker lines become a tick for status 0 and a bullet otherwise; other
                    // non-blank output is logged indented beneath them.
                    if (ln.startsWith("__rc=")) {
                        boolean ok = ln.startsWith("__rc=0");
                        // For "__rc=1 (pm enable x)", o is 7 and cEnd is the closing parenthesis,
                        // so what becomes "pm enable x". Math.max stops substring from throwing
                        // when '(' is the last character.
                        int o = ln.indexOf('('), cEnd = ln.length() - 1;
                        String what = (o > 0) ? ln.substring(o + 1, Math.max(o + 1, cEnd)) : ln;
                        log((ok ? "✓ " : "• ") + what);
                    } else if (ln.trim().length() > 0) {
                        log("   " + ln.trim());
                    }
                }
                // Output is drained to end of stream before waiting, so the shell can't block on a
                // full output pipe.
                p.waitFor();
            } catch (Throwable t) {
                log("Fejl: " + t.getMessage());
            } finally {
                try { p.destroy(); } catch (Throwable ignored) {}
            }
            // Runs even when the command block threw, and uses a fresh default-home check because
            // the commands may have changed it; it is posted because it touches views.
            if (refreshAfter) ui.post(new Runnable() { public void run() {
                refreshLaunchers(isDefaultHome()); }});
        }}).start();
    }

    /**
     * Any thread may call this; messages are appended on the UI thread with a newline between
     * entries.
     */
    private void log(final String msg) {
        ui.post(new Runnable() { public void run() {
            if (logView == null) return;
            logView.setText(logView.getText() + (logView.getText().length() > 0 ? "\n" : "") + msg);
        }});
    }

    /**
     * The cast truncates, for example 5 dp at density 1.5 gives 7.5 and then 7 px.
     */
    private int dp(int d) { return (int) (d * getResources().getDisplayMetrics().density); }
}
