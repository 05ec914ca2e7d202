/*
 * Static helpers for managing the box. One runs shell commands in a single root session and
 * reports their output line by line. The others ask the package manager whether this app is the
 * default home activity, which other packages offer a home activity, and an app's label, enabled
 * state or presence. Every helper catches Throwable and falls back to false, an empty list or the
 * package name rather than throwing.
 */
package dk.zenvotix.tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Enkelt om boksen: root-skaller, HOME-placering, apps. Intet GUI her. */
public final class Boxes {
    private Boxes() { }

    /** Kør komandoer som root i én su-session og stream output linje for linje.
     *  {@link Log} kan være null. Returnerer false hvis su ikke kunne startes eller
     *  sessionen fejlede — ikke om hver komando lykkedes (tjek udskriften). */
    public static boolean runSu(String[] cmds, final Log log) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("su");
        } catch (Throwable t) {
            if (log != null) log.line("Ingen root (su) på boksen.");
            return false;
        }
        try {
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            for (String c : cmds) {
                // Each command gets stderr folded into stdout and is followed by an echo of its
                // exit code plus the command text, so the reader can tell where each command
                // ended; for example a successful pm disable com.android.egg yields __rc=0 (pm
                // disable com.android.egg).
                os.writeBytes(c + " 2>&1; echo \"__rc=$? (" + c + ")\"\n");
            }
            // exit ends the su session so its output stream closes and the read loop below
            // terminates; without it readLine would wait forever.
            os.writeBytes("exit\n");
            os.flush();
            BufferedReader rd = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                // Output is read to the end even with no log, and waitFor only runs after the
                // stream has closed.
                if (log == null) continue;
                if (line.startsWith("__rc=")) {
                    boolean ok = line.startsWith("__rc=0");
                    int s = line.indexOf('('); // vis hvad der faktisk kørte
                    // Keeps the text between the first '(' and the last character, dropping the
                    // trailing ')': __rc=1 (am start -n x) becomes am start -n x and is logged as
                    // • am start -n x. Math.max keeps the end from falling before the start.
                    if (s > 0) { int e = line.length() - 1; line = line.substring(s + 1, Math.max(s + 1, e)); }
                    log.line((ok ? "✓ " : "• ") + line);
                } else if (line.trim().length() > 0) {
                    log.line("   " + line.trim()); // fejl/output fra komandoen
                }
            }
            p.waitFor();
        } catch (Throwable t) {
            if (log != null) log.line("Fejl: " + t.getMessage());
            return false;
        } finally {
            if (p != null) { try { p.destroy(); } catch (Throwable ign) { } }
        }
        return true;
    }

    public interface Log { void line(String text); }

    /** Er denne app den aktuelle standard-HOME? */
    public static boolean isDefaultHome(Context ctx) {
        try {
            Intent h = new Intent(Intent.ACTION_MAIN);
            h.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(h,
                    PackageManager.MATCH_DEFAULT_ONLY);
            // When no default has been chosen, resolution lands on the system's chooser in package
            // android, so this reports false.
            return ri != null && ri.activityInfo != null
                    && ctx.getPackageName().equals(ri.activityInfo.packageName);
        } catch (Throwable t) { return false; }
    }

    /** Pakker med HOME-aktiviteter der IKKE er os. */
    public static List<String> otherLaunchers(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent h = new Intent(Intent.ACTION_MAIN);
            h.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> homes = pm.queryIntentActivities(h,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo ri : homes) {
                String pkg = ri.activityInfo != null ? ri.activityInfo.packageName : null;
                // "android" = systemets vælger ("vælg hjemmeapp"), ikke en launcher.
                if (pkg == null || pkg.equals(ctx.getPackageName()) || pkg.equals("android")) continue;
                // A package can expose several home activities, so each package name is listed
                // once.
                if (!out.contains(pkg)) out.add(pkg);
            }
        } catch (Throwable ign) { }
        return out;
    }

    /** Det menneskelige navn på en app, eller pakkenavnet hvis vi ikke kan få fat i det. */
    public static String label(Context ctx, String pkg) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Throwable t) { return pkg; }
    }

    /** Er appen aktiv (ikke disablet)? */
    public static boolean isEnabled(Context ctx, String pkg) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            // Returns false both for disabled and for missing packages; isInstalled tells the two
            // apart.
            return ai.enabled;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isInstalled(Context ctx, String pkg) {
        try { ctx.getPackageManager().getApplicationInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }
}
