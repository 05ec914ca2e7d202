/*
 * Update check for the box. At most once per six hours in a process, a worker thread asks the venue
 * server for the newest build; when its versionCode is above this build's, the APK is downloaded
 * into the cache and installed through a root shell. Every failure is swallowed, and the next
 * window tries again.
 */
package dk.zenvotix.tv;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Opdatering af TV-appen via serveren og root. Intet GUI her. */
public final class TvUpdater {
    private TvUpdater() { }

    /** Samme interval som MainActivity's periodiske refresh (6 timer). */
    private static final long INTERVAL_MS = 6L * 60L * 60L * 1000L;
    /** Start af sidste tjek; startværdien gør at første kald tjekker. */
    private static long lastCheck = -INTERVAL_MS;
    private static volatile boolean running = false;

    /** Tjek for en nyere version, hvis der er gået 6 timer siden sidst og intet tjek kører. */
    public static synchronized void maybeCheck(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        if (running || now - lastCheck < INTERVAL_MS) return;
        lastCheck = now;
        running = true;
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            try { check(app); } catch (Throwable ignored) {
            } finally { running = false; }
        }}).start();
    }

    private static void check(Context ctx) throws Exception {
        // Plain text search as in fetchLocationPin: {"versionCode":13,"url":"http://host/x.apk"}.
        String body = new String(read(Prefs.server(ctx) + "/api/tv/version"), "UTF-8");
        String key = "\"versionCode\":";
        int s = body.indexOf(key) + key.length(), e = s;
        if (s < key.length()) return;
        while (e < body.length() && Character.isDigit(body.charAt(e))) e++;
        if (Integer.parseInt(body.substring(s, e)) <= BuildConfig.VERSION_CODE) return;
        key = "\"url\":\"";
        int u = body.indexOf(key) + key.length();
        if (u < key.length()) return;
        File apk = new File(ctx.getCacheDir(), "zenvotix-tv-update.apk");
        OutputStream out = new FileOutputStream(apk);
        try { out.write(read(body.substring(u, body.indexOf('"', u)))); } finally { out.close(); }
        Boxes.runSu(new String[]{"pm install -r " + apk}, null);
    }

    private static byte[] read(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toByteArray();
        } finally { c.disconnect(); }
    }
}
