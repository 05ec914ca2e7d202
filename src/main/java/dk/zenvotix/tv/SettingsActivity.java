/*
 * Builds a settings screen in code inside one vertical container and swaps its contents between a
 * pin gate and a configuration menu. A background fetch of a location pin from the license server
 * starts alongside the gate, so that pin can unlock once the response arrives. The menu saves the
 * server and license key and display toggles to shared preferences, and drives root shell commands
 * through Boxes on worker threads to set the home activity, enable kiosk mode or re-enable the
 * managed packages. Worker threads hand results back to the main thread through the handler, and
 * each change ends by rebuilding the menu or closing the activity.
 */
package dk.zenvotix.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Pin-protected settings: license key, Android settings, home screen,
 * kiosk lockdown and display toggles.
 */
public class SettingsActivity extends Activity {

    /**
     * Bound to the main looper so worker threads can post view updates and preference changes back
     * to the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * These fields stay null until showMenu builds the menu, and each rebuild replaces them with
     * new views.
     */
    private EditText server, license;
    private CheckBox cbPhoto, cbClub, cbDeltas, cbAds;
    private TextView logView;

    // Location delete-pin fetched from the server; it also unlocks the gate.
    private String locationPin = null;

    /**
     * Single container that every screen empties and refills; only its children change, never the
     * content view.
     */
    private LinearLayout root;

    /**
     * The pin fetch starts before the gate is shown, so the location pin can arrive while the user
     * is still typing.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(24);
        root.setPadding(p, p, p, p);
        scroll.addView(root);
        setContentView(scroll);
        fetchLocationPin();
        showGate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from a system settings screen lands on the menu, not the pin
        // gate — the user already authenticated to get there.
        if (logView != null) {
            showMenu();
        }
    }

    // ---- pin gate ----------------------------------------------------------

    private void showGate() {
        root.removeAllViews();
        addTitle("Indstillinger");
        addVersion();
        addText("Indtast pinkode for at fortsætte.");

        final EditText pin = new EditText(this);
        // Numeric password input, so the pin shows masked and a number keypad is offered.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("Pinkode");
        root.addView(pin);

        final TextView err = new TextView(this);
        err.setTextColor(0xFFEF4444);
        err.setPadding(0, dp(8), 0, dp(8));
        root.addView(err);

        Button unlock = new Button(this);
        unlock.setText("Lås op");
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The trimmed entry unlocks if it matches the system pin or, once the fetch has
                // succeeded, the location pin; a null location pin never matches.
                String entered = pin.getText().toString().trim();
                boolean ok = Prefs.systemPin(SettingsActivity.this).equals(entered)
                        || (locationPin != null && locationPin.equals(entered));
                if (ok) showMenu();
                else err.setText("Forkert pinkode.");
            }
        });
        root.addView(unlock);

        Button back = new Button(this);
        back.setText("Tilbage");
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }   // back to the board
        });
        root.addView(back);
        pin.requestFocus();
    }

    // ---- configure: license, Android settings, kiosk, display ---------------

    private void showMenu() {
        // Rebuilds the whole menu from current preferences and device state, so calling it again
        // is how the screen refreshes after any change.
        root.removeAllViews();
        SharedPreferences prefs = Prefs.get(this);
        boolean kiosk = Prefs.isKiosk(this);
        // Checked once per rebuild; the home button and the status lines only update when the menu
        // is rebuilt.
        boolean home = Boxes.isDefaultHome(this);

        addTitle(kiosk ? "Kiosk — indstillinger" : "ZenvoTix TV — opsætning");
        addVersion();

        // Status: are we the startup app, and is kiosk active?
        TextView status = new TextView(this);
        status.setPadding(0, 0, 0, dp(12));
        String line1 = home ? "✓ Startskærm: ZenvoTix TV"
                : "⚠ ZenvoTix TV er ikke boksens startskærm";
        String line2 = kiosk ? "✓ Kiosk aktiv (boks-launcher deaktiveret)"
                : "Kiosk ikke aktiveret";
        status.setText(line1 + "\n" + line2);
        // Green only when both conditions hold, otherwise yellow.
        status.setTextColor(home && kiosk ? 0xFF10B981 : 0xFFFACC15);
        root.addView(status);

        addHeader("Licensnøgle");
        server = new EditText(this);
        server.setHint("Server (standard: beta.board-server.example)");
        server.setText(prefs.getString(Prefs.KEY_SERVER, "https://beta.board-server.example"));
        root.addView(server);

        license = new EditText(this);
        license.setHint("Licensnøgle (fx SLUK1)");
        // The filter uppercases typed text, and the stored value is uppercased below, so the field
        // always shows capitals.
        license.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
        license.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        license.setText(prefs.getString(Prefs.KEY_LICENSE, "").toUpperCase(Locale.ROOT));
        root.addView(license);

        Button save = new Button(this);
        save.setText("Gem licensnøgle");
        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { saveLicense(); }
        });
        root.addView(save);

        // Android-indstillinger (wifi osv.)
        addHeader("Android");
        addText(kiosk
                ? "Åbner Android-indstillinger. Boksens egen launcher aktiveres først, så du kan nå wifi/indstillinger — ZenvoTix TV deaktiverer den igen næste gang den starter."
                : "Åbn Android-indstillinger (fx for at forbinde wifi).");
        Button wifi = new Button(this);
        wifi.setText("Forbind wifi");
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openAndroidSettings(Settings.ACTION_WIFI_SETTINGS); }
        });
        root.addView(wifi);
        Button any = new Button(this);
        any.setText("Android-indstillinger");
        any.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openAndroidSettings(Settings.ACTION_SETTINGS); }
        });
        root.addView(any);

        // Tilbyd at sætte os som startskærm via root, hvis vi ikke allerede er det.
        if (!home) {
            Button setHome = new Button(this);
            setHome.setText("Sæt ZenvoTix TV som startskærm");
            setHome.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // After a confirmed switch the menu is rebuilt, which removes this button
                    // because the home check then passes.
                    setHomeViaRoot(new Runnable() { @Override public void run() { showMenu(); } });
                }
            });
            root.addView(setHome);
        }

        // Kiosk-sektionen: oprydning → så aktivering.
        addHeader("Kiosk");
        // Cleanup and activation are offered only while kiosk is off; when it is on, the only
        // kiosk action is deactivation.
        if (!kiosk) {
            addText("1) Ryd op på boksen (fjerner de forudinstallerede apps). 2) Aktivér kiosk — deaktiverer boksens egen launcher, så kun ZenvoTix TV kommer frem.");
            Button clean = new Button(this);
            clean.setText("1. Ryd op på boksen");
            clean.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(SettingsActivity.this, CleanupActivity.class));
                }
            });
            root.addView(clean);
            Button go = new Button(this);
            go.setText("2. Aktivér kiosk");
            go.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { activateKiosk(); }
            });
            root.addView(go);
        } else {
            addText("Kiosk er aktiv. Deaktivér for at give boksens egen launcher tilbage (fx før afinstallation).");
            Button off = new Button(this);
            off.setText("Deaktivér kiosk");
            off.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { deactivateKiosk(); }
            });
            root.addView(off);
        }

        addHeader("Visning");
        // Every toggle defaults to on when no value has been stored yet.
        cbPhoto = addCheck("Vis spillerfotos", prefs.getBoolean(Prefs.KEY_PHOTO, true));
        cbClub = addCheck("Vis klub/spillested", prefs.getBoolean(Prefs.KEY_CLUB, true));
        cbDeltas = addCheck("Vis stillings-ændringer", prefs.getBoolean(Prefs.KEY_DELTAS, true));
        cbAds = addCheck("Vis sponsorer i tomgang", prefs.getBoolean(Prefs.KEY_ADS, true));

        // Assigning logView here also tells onResume that the menu has been shown.
        logView = new TextView(this);
        logView.setPadding(0, dp(12), 0, 0);
        logView.setTextSize(12);
        root.addView(logView);

        Button close = new Button(this);
        close.setText(kiosk ? "Tilbage til tavlen" : "Luk");
        close.setOnClickListener(new View.OnClickListener() {
            // Display toggles are only written here; leaving through the gate's back button or
            // rebuilding the menu rereads the stored values instead.
            @Override public void onClick(View v) { saveDisplay(); finish(); }
        });
        root.addView(close);
    }

    // ---- actions ------------------------------------------------------------

    private void saveLicense() {
        // Normalises the key by trimming and uppercasing; an empty result writes nothing, shows a
        // toast and refocuses the field.
        String lic = license.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (lic.length() == 0) {
            toast("Indtast licensnøglen først");
            license.requestFocus();
            return;
        }
        // Writes the normalised form back so the field matches what gets stored.
        license.setText(lic);
        SharedPreferences.Editor ed = Prefs.get(this).edit();
        // The server is saved trimmed as typed, with no check, alongside the key.
        ed.putString(Prefs.KEY_SERVER, server.getText().toString().trim());
        ed.putString(Prefs.KEY_LICENSE, lic);
        ed.apply();
        toast("Licensnøgle gemt");
    }

    private void saveDisplay() {
        // Before the menu has been built there are no checkboxes to read, so nothing is saved.
        if (cbPhoto == null) return;
        Prefs.get(this).edit()
                .putBoolean(Prefs.KEY_PHOTO, cbPhoto.isChecked())
                .putBoolean(Prefs.KEY_CLUB, cbClub.isChecked())
                .putBoolean(Prefs.KEY_DELTAS, cbDeltas.isChecked())
                .putBoolean(Prefs.KEY_ADS, cbAds.isChecked())
                .apply();
    }

    private void activateKiosk() {
        // Saves the key first, then stops unless Prefs reports the app as configured.
        saveLicense();
        if (!Prefs.isConfigured(this)) return;

        // Kiosk kræver at ZenvoTix TV er startskærm, ellers står boksen uden
        // launcher. Sæt os som startskærm først.
        if (!Boxes.isDefaultHome(this)) {
            // The home change is asynchronous, so the check is repeated in the callback before
            // kiosk is enabled; if it still fails, only a toast is shown.
            setHomeViaRoot(new Runnable() {
                @Override public void run() {
                    if (Boxes.isDefaultHome(SettingsActivity.this)) doActivateKiosk();
                    else toast("Sæt ZenvoTix TV som startskærm først — ellers står boksen uden launcher.");
                }
            });
            return;
        }
        doActivateKiosk();
    }

    private void doActivateKiosk() {
        log("Aktiverer kiosk…");
        // Component name in package/class form, the format the set-home-activity commands expect.
        final String me = getPackageName() + "/" + MainActivity.class.getName();
        // Shell commands run off the UI thread because runSu may block. The screen_off_timeout
        // value is the largest int in milliseconds, and stay_on_while_plugged_in 7 is the Android
        // bitmask for AC, USB and wireless power together.
        new Thread(new Runnable() {
            @Override public void run() {
                // Kiosk: sæt vores egen app som default home.
                Boxes.runSu(new String[] {
                        "cmd package set-home-activity " + me + " 2>/dev/null || pm set-home-activity " + me,
                        // Hold skærmen vågen.
                        "settings put system screen_off_timeout 2147483647",
                        "settings put secure sleep_timeout -1",
                        "settings put global sleep_timeout -1",
                        "settings put global stay_on_while_plugged_in 7",
                }, new Boxes.Log() {
                    @Override public void line(final String s) { log(s); }
                });
                // Preference updates and finish happen on the main thread after the commands have
                // run; the returned success flag is not consulted here.
                ui.post(new Runnable() {
                    @Override public void run() {
                        // The managed package list is reset to empty at activation, so a later
                        // deactivation re-enables nothing unless something else fills the list in
                        // between.
                        Prefs.setManaged(SettingsActivity.this, new java.util.ArrayList<String>());
                        Prefs.setKiosk(SettingsActivity.this, true);
                        toast("Kiosk aktiveret");
                        finish();   // tilbage til scoretavlen
                    }
                });
            }
        }).start();
    }

    private void deactivateKiosk() {
        // The list is read on the UI thread before the worker starts, so the loop works on a fixed
        // snapshot.
        final java.util.List<String> managed = Prefs.managed(this);
        log("Deaktiverer kiosk…");
        new Thread(new Runnable() {
            @Override public void run() {
                // One root call per package; an empty list issues no commands and only clears the
                // flags.
                for (final String pkg : managed) {
                    Boxes.runSu(new String[] { "pm enable " + pkg },
                            new Boxes.Log() {
                                @Override public void line(final String s) { log(s); }
                            });
                }
                // Flags are cleared after all enable commands have returned, then the menu is
                // rebuilt to show the non-kiosk section.
                ui.post(new Runnable() {
                    @Override public void run() {
                        Prefs.setKiosk(SettingsActivity.this, false);
                        Prefs.setManaged(SettingsActivity.this, new java.util.ArrayList<String>());
                        toast("Kiosk deaktiveret");
                        showMenu();
                    }
                });
            }
        }).start();
    }

    /**
     * In kiosk mode with managed packages, those packages are re-enabled on a worker thread before
     * the settings screen opens; otherwise the intent opens immediately.
     */
    private void openAndroidSettings(final String action) {
        // Med kiosk slås boksens egen launcher til igen, før indstillingerne åbnes.
        if (Prefs.isKiosk(this)) {
            final java.util.List<String> managed = Prefs.managed(this);
            if (!managed.isEmpty()) {
                log("Aktiverer boks-launcher…");
                new Thread(new Runnable() {
                    @Override public void run() {
                        for (final String pkg : managed) {
                            // Packages that are missing or already enabled are skipped, so only
                            // disabled installed ones get a root call.
                            if (!Boxes.isInstalled(SettingsActivity.this, pkg)) continue;
                            if (Boxes.isEnabled(SettingsActivity.this, pkg)) continue;
                            Boxes.runSu(new String[] { "pm enable " + pkg },
                                    new Boxes.Log() {
                                        @Override public void line(final String s) { log(s); }
                                    });
                        }
                        // The settings intent is started back on the main thread once every enable
                        // command has returned.
                        ui.post(new Runnable() {
                            @Override public void run() { openSettingsIntent(action); }
                        });
                    }
                }).start();
                return;
            }
        }
        openSettingsIntent(action);
    }

    private void openSettingsIntent(String action) {
        // Tries the requested settings screen first, then the general settings screen, and finally
        // just shows a toast if neither can start.
        try {
            Intent i = new Intent(action);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable t) {
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Throwable t2) {
                toast("Kunne ikke åbne indstillinger på denne boks.");
            }
        }
    }

    // Sæt vores app som startskærm via root. Kører asynkront og kalder andThen
    // bagefter (på main) ved succes, så UI kan opdateres; ellers åbnes boksens valg.
    private void setHomeViaRoot(final Runnable andThen) {
        // Same component string as doActivateKiosk, used for the same set-home command.
        final String me = getPackageName() + "/" + MainActivity.class.getName();
        log("Sætter ZenvoTix TV som startskærm…");
        new Thread(new Runnable() {
            @Override public void run() {
                // Success needs both a successful root call and a fresh isDefaultHome check; if
                // either fails, the system home chooser is opened instead of running andThen.
                final boolean ok = Boxes.runSu(new String[] {
                        "cmd package set-home-activity " + me + " 2>/dev/null || pm set-home-activity " + me,
                }, new Boxes.Log() {
                    @Override public void line(final String s) { log(s); }
                });
                // Bekræft at vi faktisk er startskærm.
                final boolean home = ok && Boxes.isDefaultHome(SettingsActivity.this);
                ui.post(new Runnable() {
                    @Override public void run() {
                        if (home) {
                            toast("ZenvoTix TV er nu startskærm");
                            if (andThen != null) andThen.run();
                        } else {
                            toast("Vælg ZenvoTix TV som startskærm i listen.");
                            openSetHome();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Falls back to general settings when the home settings screen cannot be started.
     */
    private void openSetHome() {
        if (!open(Settings.ACTION_HOME_SETTINGS)) open(Settings.ACTION_SETTINGS);
    }

    /**
     * Returns false when startActivity throws, for example when no activity handles the action.
     */
    private boolean open(String action) {
        try {
            Intent i = new Intent(action);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Throwable t) { return false; }
    }

    // ---- location delete-pin fetch ------------------------------------------

    private void fetchLocationPin() {
        // Without a stored configuration no request is made, and only the system pin can unlock
        // the gate.
        if (!Prefs.isConfigured(this)) return;
        // The license key is URL-encoded so characters outside the path alphabet do not break the
        // request path.
        final String url = Prefs.server(this) + "/api/licenses/" + Uri.encode(Prefs.license(this));
        new Thread(new Runnable() {
            @Override public void run() {
                HttpURLConnection c = null;
                try {
                    // Connect and read each time out after 8000 ms; any failure is swallowed and
                    // leaves locationPin unchanged.
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(8000);
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                    // Lines are joined without separators, so the whole body becomes a single
                    // string for the search below.
                    String body = sb.toString();
                    // Plain text search instead of JSON parsing: for a body
                    // {"matchHistoryDeletePin":"ab12","x":1}, start points just after the opening
                    // quote and end at the next quote, giving "ab12".
                    String key = "\"matchHistoryDeletePin\":\"";
                    int idx = body.indexOf(key);
                    if (idx >= 0) {
                        int start = idx + key.length();
                        int end = body.indexOf('"', start);
                        // An empty value gives end == start and leaves locationPin null.
                        if (end > start) {
                            // Written on the worker thread and read by the gate's click handler on
                            // the UI thread.
                            locationPin = body.substring(start, end);
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // The connection is released whether the request succeeded or threw.
                    if (c != null) c.disconnect();
                }
            }
        }).start();
    }

    // ---- small helpers ------------------------------------------------------

    private void addTitle(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(22);
        t.setPadding(0, 0, 0, dp(8));
        root.addView(t);
    }

    private void addVersion() {
        TextView t = new TextView(this);
        t.setText("Version " + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")");
        t.setTextSize(13);
        t.setTextColor(0xFF64748B);
        t.setPadding(0, 0, 0, dp(12));
        root.addView(t);
    }

    private void addHeader(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(15);
        t.setTextColor(0xFF93C5FD);
        t.setPadding(0, dp(18), 0, dp(4));
        root.addView(t);
    }

    private void addText(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(13);
        t.setTextColor(0xFFCBD5E1);
        t.setPadding(0, 0, 0, dp(6));
        root.addView(t);
    }

    /**
     * Returns the box so showMenu can keep it in a field and saveDisplay can read it later.
     */
    private CheckBox addCheck(String label, boolean on) {
        CheckBox c = new CheckBox(this);
        c.setText(label);
        c.setChecked(on);
        root.addView(c);
        return c;
    }

    private void toast(final String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    // Append to the on-box log (callbacks arrive off the UI thread).
    private void log(final String s) {
        // Posts to the main thread because Boxes callbacks arrive on worker threads; messages are
        // dropped while logView is null.
        ui.post(new Runnable() {
            @Override public void run() {
                if (logView == null) return;
                // A newline is added only between entries: appending "A" to an empty log gives
                // "A", then appending "B" gives "A\nB".
                logView.setText(logView.getText() + (logView.getText().length() > 0 ? "\n" : "") + s);
            }
        });
    }

    private int dp(int v) {
        // Casting truncates toward zero: at density 1.5, dp(24) is 36, and at density 1.33 it is
        // 31.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
