/*
 * Screen that removes or disables a fixed set of preinstalled packages on the box through one root
 * shell session. A first press on the run button only arms it. The second press builds the command
 * list and starts a worker thread that feeds every command to su, counts succeeded and failed
 * commands from exit-code markers and streams the output to the log view. Both append and done
 * post to the main-thread handler, so lines and the final summary appear in the order the worker
 * produced them.
 */
package dk.zenvotix.tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Bloat-oprydning via root: afinstallerer og slår pakker fra (pm uninstall /
 * pm disable) og forbyder baggrundskørsel for calendar og netflix via appops.
 */
public class CleanupActivity extends Activity {

    /**
     * Each entry becomes pm uninstall <package>; the sizes of this array and DISABLE are shown on
     * screen when the activity is created.
     */
    private static final String[] UNINSTALL = {
            "com.netflix.mediaclient",          // Netflix
            "com.google.android.youtube.tv",    // YouTube
            "org.xbmc.kodi",                    // Kodi
            "cm.aptoidetv.pt",                  // Aptoide
            "com.adups.market",                 // Adups
            "com.apkpure.aegon",                // APKPure
            "com.ionitech.airscreen",           // AirScreen
            "com.adups.fota",                   // Adups FOTA
    };

    private static final String[] DISABLE = {
            "com.softwinner.TvdVideo",
            "com.google.android.katniss",
            "com.softwinner.awlogsettings",
            "com.softwinner.dragonbox",
            "com.android.egg",
            "com.android.nfc",
            "com.android.provision",
            "com.www.productdeclare",
            "android.ext.shared",
            "android.ext.services",
            "com.android.dreams.web",
            "com.google.android.feedback",
            "com.allwinnertech.packageoverride",
            "com.ftest",
            "net.lightflash.wallpapersn",
            "com.softwinner.agingdragonbox",
            "com.swe.dgbluancher",
            "com.android.location.fused",
            "com.www.intallapp",
            "com.softwinner.miracastReceiver",
            "com.charon.rocketfly",
            "com.android.camera2",
            "com.allwinnertech.gmsintegration",
            "com.example.playreadydemo",
    };

    /**
     * Raw shell commands run after the package steps; write-settings comes last so the appops
     * changes above are written out.
     */
    private static final String[] EXTRA = {
            "appops set com.android.providers.calendar RUN_IN_BACKGROUND ignore",
            "appops set com.android.providers.calendar RUN_ANY_IN_BACKGROUND ignore",
            "appops set com.netflix.mediaclient RUN_IN_BACKGROUND ignore",
            "appops set com.netflix.mediaclient RUN_ANY_IN_BACKGROUND ignore",
            "appops write-settings",
    };

    private TextView log;
    private ScrollView scroll;
    private Button runBtn;
    private boolean armed = false;   // første tryk = bekræft
    /**
     * Set while the worker runs; it makes clicks do nothing and is cleared only in done.
     */
    private boolean running = false;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleanup);
        log = findViewById(R.id.cleanupLog);
        scroll = findViewById(R.id.cleanupScroll);
        runBtn = findViewById(R.id.cleanupRun);
        ((TextView) findViewById(R.id.cleanupCount))
                .setText(getString(R.string.cleanup_count, UNINSTALL.length, DISABLE.length));

        runBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (running) return;
                if (!armed) {   // første tryk beder om bekræftelse
                    armed = true;
                    runBtn.setText(R.string.cleanup_confirm);
                    return;
                }
                start();
            }
        });
        findViewById(R.id.cleanupClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        runBtn.requestFocus();
    }

    /**
     * Can be called from the worker thread because the view update is posted to the main thread.
     * The scroll is posted again so it runs after the new text is laid out, which keeps the log at
     * its last line.
     */
    private void append(final String line) {
        ui.post(new Runnable() { @Override public void run() {
            log.append(line + "\n");
            scroll.post(new Runnable() { @Override public void run() {
                scroll.fullScroll(View.FOCUS_DOWN);
            }});
        }});
    }

    private void start() {
        running = true;
        // Disarming here means the next run, after done re-enables the button, again needs two
        // presses.
        armed = false;
        runBtn.setEnabled(false);
        runBtn.setText(R.string.cleanup_running);
        log.setText("");

        // The order is all uninstalls, then all disables, then EXTRA. With 8, 24 and 5 entries, a
        // full session yields 37 markers, so ok plus fail is 37 when every command reports.
        final List<String> cmds = new ArrayList<String>();
        for (String p : UNINSTALL) cmds.add("pm uninstall " + p);
        for (String p : DISABLE) cmds.add("pm disable " + p);
        for (String e : EXTRA) cmds.add(e);

        new Thread(new Runnable() {
            @Override public void run() {
                Process p = null;
                int ok = 0, fail = 0;
                try {
                    p = Runtime.getRuntime().exec("su");
                } catch (Throwable t) {
                    append(getString(R.string.cleanup_no_root));
                    // Without su, ran is false, so the button is reset but no summary is printed.
                    done(0, 0, false);
                    return;
                }
                try {
                    DataOutputStream os = new DataOutputStream(p.getOutputStream());
                    for (String c : cmds) {
                        os.writeBytes(c + " 2>&1; echo \"__rc=$?  (" + c + ")\"\n");
                    }
                    os.writeBytes("exit\n");
                    os.flush();
                    BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line;
                    while ((line = rd.readLine()) != null) {
                        if (line.startsWith("__rc=")) {
                            boolean okLine = line.startsWith("__rc=0");
                            if (okLine) ok++; else fail++;
                            int s = line.indexOf('(');
                            if (s > 0) line = line.substring(s + 1, Math.max(s + 1, line.length() - 1));
                            append((okLine ? "✓ " : "• ") + line);
                        } else if (line.trim().length() > 0 && !line.startsWith("Success")) {
                            append("   " + line.trim());
                        }
                    }
                    p.waitFor();
                    // waitFor returns only after the shell exits, so the counts are final here.
                    done(ok, fail, true);
                } catch (Throwable t) {
                    append("Fejl: " + t.getMessage());
                    // On a failure partway through, the counts so far are passed but ran is false,
                    // so no summary line is added.
                    done(ok, fail, false);
                } finally {
                    if (p != null) { try { p.destroy(); } catch (Throwable ign) { } }
                }
            }
        }).start();
    }

    private void done(final int ok, final int fail, final boolean ran) {
        ui.post(new Runnable() { @Override public void run() {
            running = false;
            runBtn.setEnabled(true);
            runBtn.setText(R.string.cleanup_run_again);
            if (ran) {
                append("");
                // Summary with the counts, for example 35 ok and 2 failed, shown after a blank
                // line; these appends are posted behind any lines the worker queued earlier.
                append(getString(R.string.cleanup_done, ok, fail));
            }
        }});
    }
}
