/*
 * Shows the configured TV page full-screen in a WebView and keeps it running. onResume checks the
 * configuration, starts launcher repair through root commands, loads the page and starts two
 * self-repeating handler messages: a 10-second retry tick and a six-hour refresh. onPause and
 * onDestroy cancel both. The shared pageFailed flag is set by showError and showSetupNeeded and
 * cleared by load; it decides which tick reloads. Errors show a tappable panel that opens
 * SettingsActivity, as do the remote's menu, settings, info and back keys.
 */
package dk.zenvotix.tv;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ZenvoTix TV — kiosk-afspiller.
 *
 * Viser lokationens TV-side i en fuldskærms-WebView, skjuler system bars via
 * immersive-flag, holder skærmen tændt, og genindlæser automatisk hvis siden
 * ikke kan nås. Fjernbetjeningens menu-/tilbage-taster åbner indstillingerne.
 */
public class MainActivity extends Activity {

    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, so a healthy page reloads every six hours.
     */
    private static final long REFRESH_MS = 6L * 60L * 60L * 1000L;
    /**
     * Interval of the retry tick, which also gives TvUpdater.maybeCheck a chance to run.
     */
    private static final long RETRY_MS   = 10_000L;
    private static final int MSG_RETRY   = 1;
    private static final int MSG_REFRESH = 2;

    private WebView  web;
    private View     errorView;
    private TextView errorText;
    private TextView hint;

    /**
     * True while the error or setup panel is showing instead of a loaded page.
     */
    private boolean pageFailed    = false;
    /**
     * Set when onCreate opens settings because setup is missing; onResume clears it.
     */
    private boolean autoOpenedMenu= false;

    /** Licens er sat og kiosk-mode er aktiv. */
    private boolean ready() { return Prefs.isConfigured(this) && Prefs.isKiosk(this); }

    /**
     * Created without a looper argument, so it binds to the thread that constructs the activity,
     * the main thread. Each message reschedules itself, so one send in onResume keeps a chain
     * alive until removeMessages stops it.
     */
    private final Handler handler = new Handler() {
        @Override public void handleMessage(Message m) {
            if (m.what == MSG_RETRY) {
                // Reloads only in the failed state, so a working page isn't reloaded every ten
                // seconds.
                if (pageFailed && ready()) load();                   // auto-gen forsøg ved fejltilstand
                if (ready()) TvUpdater.maybeCheck(MainActivity.this);
                handler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_MS);
            } else if (m.what == MSG_REFRESH) {
                // Skipped while failed, because the retry tick already handles reloading then.
                if (!pageFailed && ready()) load();                   // periodisk refresh
                handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_MS);
            }
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        // Hold skærmen tændt under visning
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);
        web        = findViewById(R.id.web);
        errorView  = findViewById(R.id.errorView);
        errorText  = findViewById(R.id.errorText);
        hint       = findViewById(R.id.hint);

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openMenu(); }
        });

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        // Lets the page start media without a touch, which a remote-driven screen never provides.
        s.setMediaPlaybackRequiresUserGesture(false);
        // Lets a secure page load some insecure subresources, as WebView's compatibility mode
        // defines.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Markér TV-appen i user agent
        s.setUserAgentString(s.getUserAgentString() + " ZenvoTixTV/" + BuildConfig.VERSION_NAME);

        web.setBackgroundColor(0xFF040706);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) {
                // onPageFinished also fires after a failed load, so the panel is only hidden if no
                // error was recorded for this load.
                if (!pageFailed) errorView.setVisibility(View.GONE);
            }
            @Override public void onReceivedError(WebView v, int code, String desc, String fail) {
                // Callback for older platforms; newer ones call the overload below instead.
                showError(desc);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame errors count, so a failing image or script inside the page
                // leaves the page on screen.
                if (r != null && r.isForMainFrame()) showError(e != null ? String.valueOf(e.getDescription()) : null);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                // Returning false keeps navigation inside the WebView instead of handing it to a
                // browser.
                return false;   // bliv inde i WebView
            }
        });

        // Ingen indstillinger endnu? Åbn opsætningen med det samme.
        if (!ready()) { autoOpenedMenu = true; openMenu(); }
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-applied on every resume, because the flags can be cleared while another activity is
        // on top.
        goImmersive();
        if (!ready()) {
            // Uden konfiguration/aktiv kiosk vises opsætnings-beskeden i stedet for siden
            showSetupNeeded();
            autoOpenedMenu = false;
            return;
        }
        // Kiosk er aktiv → sørg for at standard-startskærmen og launcherne er i orden
        healLauncherState();
        TvUpdater.maybeCheck(this);
        load();
        // Pending messages are removed before sending, so repeated resumes don't stack extra
        // chains that would reload more often than the intervals.
        handler.removeMessages(MSG_RETRY);
        handler.removeMessages(MSG_REFRESH);
        handler.sendEmptyMessageDelayed(MSG_RETRY, RETRY_MS);
        handler.sendEmptyMessageDelayed(MSG_REFRESH, REFRESH_MS);

        // Vis en diskret onscreen-hint i ~6 sekunder
        hint.setVisibility(View.VISIBLE);
        // Each resume shows the hint again and starts its own 6000 ms timer to hide it.
        hint.postDelayed(new Runnable() { public void run() { hint.setVisibility(View.GONE); } }, 6000);
    }

    @Override protected void onPause() {
        super.onPause();
        // Both chains stop while in the background, for example while settings is open; onResume
        // restarts them.
        handler.removeMessages(MSG_RETRY);
        handler.removeMessages(MSG_REFRESH);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars hidden again whenever focus returns, for example after a dialog closes.
        if (hasFocus) goImmersive();
    }

    private void goImmersive() {
        // Sticky immersive lets a swipe show the bars briefly before they hide again; the layout
        // flags keep the content full-size so it doesn't shift.
        getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private boolean online() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // A missing service or an exception counts as online, so the load is still tried and
            // the WebView reports any real error.
            if (cm == null) return true;   // kan ikke tjekke — antag ja
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return true; }
    }

    private void load() {
        if (!ready()) { showSetupNeeded(); return; }
        // Offline shows the error and sets pageFailed, so the next retry tick tries again.
        if (!online()) { showError(getString(R.string.no_network)); return; }
        // Cleared before loadUrl so that an error during this load can set it again.
        pageFailed = false;
        web.loadUrl(Prefs.url(this));
    }

    private void showSetupNeeded() {
        // Set so the refresh tick won't reload; the retry tick won't either, since ready() is
        // false.
        pageFailed = true;
        String msg = getString(R.string.setup_needed);
        // Tilføj version-suffix så man kan se hvilken version boksen kører
        msg += "\n\nVersion " + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")";
        errorText.setText(msg);
        errorView.setVisibility(View.VISIBLE);
    }

    private void showError(String detail) {
        pageFailed = true;
        // The message is built in layers: the server line, then any detail. Both are replaced by
        // the no-key text when no license is stored. The retry and settings hints are always
        // appended.
        StringBuilder sb = new StringBuilder(getString(R.string.cannot_reach, Prefs.server(this)));
        if (detail != null && detail.length() > 0) sb.append("\n").append(detail);
        if (!Prefs.isConfigured(this)) { sb.setLength(0); sb.append(getString(R.string.no_key)); }
        sb.append("\n\n").append(getString(R.string.retrying));
        sb.append("\n\n").append(getString(R.string.tap_for_settings));

        // Tilføj version-suffix
        sb.append("\n\nVersion " + BuildConfig.VERSION_NAME + " (build " + BuildConfig.VERSION_CODE + ")");

        errorText.setText(sb.toString());
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Settings opens on top; this activity pauses and re-checks ready() in onResume on return.
     */
    private void openMenu() { startActivity(new Intent(this, SettingsActivity.class)); }

    /**
     * Hvis kiosk-mode er aktiv: gør appen til standard-startskærm igen hvis den
     * ikke længere er det, og genaktivér de launchere der tidligere blev
     * deaktiveret (listen ryddes bagefter).
     *
     * su-kommandoerne køres i en baggrundstråd så WebView-load ikke forstyrres.
     */
    private void healLauncherState() {
        if (!Prefs.isKiosk(this)) return;
        // Fang lokale variable før thread-start
        final List<String> legacyManaged = Prefs.managed(this);
        // Computed here so the worker thread only reads final values; it runs only when home must
        // be reclaimed or managed packages remain.
        final boolean needHeal = !Boxes.isDefaultHome(this);
        if (!needHeal && legacyManaged.isEmpty()) return;   // intet at heale
        // Flattened component name in package/class form for set-home-activity.
        final String comp = getPackageName() + "/" + MainActivity.class.getName();
        new Thread(new Runnable() { public void run() {
            if (needHeal) {
                // Reclaim Home-rollen eksplicit
                Boxes.runSu(new String[]{
                    "cmd package set-home-activity " + comp + " 2>/dev/null || " +
                    "pm set-home-activity " + comp
                }, null);
            }
            for (String pkg : legacyManaged) {
                // Packages that are no longer installed are skipped rather than sent to pm.
                if (!Boxes.isInstalled(MainActivity.this, pkg)) continue;   // ikke installeret → spring over
                Boxes.runSu(new String[]{ "pm enable " + pkg }, null);
            }
        }}).start();
        // The stored list is cleared right away, before the thread's commands finish, so the next
        // resume won't repeat these re-enables.
        if (!legacyManaged.isEmpty()) {
            Prefs.setManaged(this, new ArrayList<String>());
        }
    }

    /**
     * Menu, settings and info open settings; the play keys and R reload the page. Back also opens
     * settings instead of finishing, so the page can't be left with back.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SETTINGS ||
            keyCode == KeyEvent.KEYCODE_INFO) {
            openMenu(); return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_R) {
            load(); return true;   // fjernbetjenings-refresh
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) { openMenu(); return true; }
        // Any other key falls through to the default handling.
        return super.onKeyDown(keyCode, e);
    }

    @Override protected void onDestroy() {
        handler.removeMessages(MSG_RETRY);
        handler.removeMessages(MSG_REFRESH);
        // Loading stops before destroy; the WebView can't be used after that.
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy();
    }
}
