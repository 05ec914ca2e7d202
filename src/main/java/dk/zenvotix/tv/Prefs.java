/*
 * Static helpers over one private SharedPreferences file. They read and normalise the server
 * address and license, store the kiosk flag and a comma-joined list of managed packages, and build
 * the TV URL from the display toggles. Each accessor reopens the file through get, and writes use
 * apply, so they are saved asynchronously.
 */
package dk.zenvotix.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Persistens for servernøgle, TV-visningsindstillinger og boks-administration. */
public class Prefs {

    /**
     * Name of the SharedPreferences file; renaming it would orphan all stored settings.
     */
    public static final String FILE          = "zenvotix_tv";
    /** Standard for systempinnen der kan åbne kiosk-administrationen (ud over lokationens pin);
     *  den enkelte boks kan få sin egen under KEY_SYSTEM_PIN. */
    public static final String SYSTEM_PIN    = "9821";
    public static final String DEFAULT_SERVER= "https://beta.venue.example";
    public static final String KEY_SERVER    = "server";
    public static final String KEY_LICENSE   = "license";
    public static final String KEY_PHOTO     = "showPhoto"; // Vis spilleres foto på TV
    public static final String KEY_CLUB      = "showClub";  // Vis klub under navnet
    public static final String KEY_DELTAS    = "showDeltas";// Vis score-deltaer
    public static final String KEY_ADS       = "idleAds";   // Vis sponsor-reklamebaner
    public static final String KEY_OVERSCAN  = "overscan";  // kant-luft i siden
    /** Gemmer om kiosk-mode er aktiv (master-toggle). */
    public static final String KEY_KIOSK     = "kioskActive";
    /** Liste af systempakker som VI har disabled (kommasepareret) —
     *  bruges til at re-enable dem igen. */
    public static final String KEY_MANAGED   = "managedLaunchers";
    public static final String KEY_SYSTEM_PIN= "systemPin";

    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String server(Context c) {
        String s = get(c).getString(KEY_SERVER, DEFAULT_SERVER);
        if (s == null) s = DEFAULT_SERVER;
        s = s.trim();
        if (s.length() == 0) s = DEFAULT_SERVER;
        // Sørg for skema + ingen trailing slash
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static String license(Context c) {
        String s = get(c).getString(KEY_LICENSE, "");
        // A missing or null value becomes an empty string, so callers can test length without a
        // null check.
        return s == null ? "" : s.trim();
    }

    /**
     * "Configured" only means a non-blank license; the license is never checked against the server
     * here.
     */
    public static boolean isConfigured(Context c) { return license(c).length() > 0; }

    /** Boksens systempin; uden en gemt værdi gælder SYSTEM_PIN. */
    public static String systemPin(Context c) { return get(c).getString(KEY_SYSTEM_PIN, SYSTEM_PIN); }

    /** Er kiosk-mode aktiv på denne boks? */
    public static boolean isKiosk(Context c) { return get(c).getBoolean(KEY_KIOSK, false); }
    public static void setKiosk(Context c, boolean v) {
        get(c).edit().putBoolean(KEY_KIOSK, v).apply();
    }

    /** Liste over systempakkenavne som VI har disabled.
     *  Tom streng = intet administreret. */
    public static List<String> managed(Context c) {
        // Splits on commas, trims each entry, and drops empty and repeated names, so " a,,b,a "
        // gives [a, b]; an empty string gives an empty list.
        List<String> out = new ArrayList<String>();
        String s = get(c).getString(KEY_MANAGED, "");
        if (s == null) return out;
        for (String p : s.split(",")) { p = p.trim(); if (p.length() > 0 && !out.contains(p)) out.add(p); }
        return out;
    }
    public static void setManaged(Context c, List<String> pkgs) {
        StringBuilder sb = new StringBuilder();
        // Joined with plain commas, the form that managed splits back into a list.
        for (String p : pkgs) { if (sb.length() > 0) sb.append(','); sb.append(p); }
        get(c).edit().putString(KEY_MANAGED, sb.toString()).apply();
    }

    /** Fuld TV-URL med valgfri visnings-parametre (defaults udelades). */
    public static String url(Context c) {
        SharedPreferences p = get(c);
        StringBuilder sb = new StringBuilder();
        // The license is URI-encoded so it stays one path segment after /tv/.
        sb.append(server(c)).append("/tv/").append(Uri.encode(license(c)));
        StringBuilder q = new StringBuilder();
        // Only toggles switched off add a parameter, since each defaults to true; the first
        // parameter gets '?' and later ones get '&'. With photo off and overscan 5 the URL ends in
        // /tv/<license>?photo=0&overscan=5.
        if (!p.getBoolean(KEY_PHOTO, true)) q.append(q.length()==0?'?':'&').append("photo=0");
        if (!p.getBoolean(KEY_CLUB, true))  q.append(q.length()==0?'?':'&').append("club=0");
        if (!p.getBoolean(KEY_DELTAS, true))q.append(q.length()==0?'?':'&').append("deltas=0");
        if (!p.getBoolean(KEY_ADS, true))   q.append(q.length()==0?'?':'&').append("sponsors=0");
        // Overscan defaults to 3 and is only sent when it differs, so default settings give a bare
        // URL.
        int o = p.getInt(KEY_OVERSCAN, 3);
        if (o != 3) q.append(q.length()==0?'?':'&').append("overscan=").append(o);
        sb.append(q);
        return sb.toString();
    }
}
