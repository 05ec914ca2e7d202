/*
 * Starts the app after boot as the box's home screen. This happens on a boot or quick-boot
 * broadcast, and only once Prefs reports the app configured. The work runs on a background thread
 * kept alive by goAsync. After a delay it asks a root shell through Boxes.runSu to make
 * MainActivity the default home activity and start it, then starts it again through the shell a
 * few seconds later. Finally it launches MainActivity with a plain intent, which still works when
 * su is missing.
 */
package dk.zenvotix.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ved boot: sæt appen som standard-HOME via root (su) og start den,
 * forudsat at appen er konfigureret.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or action returns early, so the string comparisons below never see null.
        if (intent == null || intent.getAction() == null) return;
        String a = intent.getAction();
        if (!(a.equals(Intent.ACTION_BOOT_COMPLETED)
                || a.equals("android.intent.action.QUICKBOOT_POWERON")
                || a.equals("com.htc.intent.action.QUICKBOOT_POWERON"))) return;

        // Ikke konfigureret — intet at starte.
        if (!Prefs.isConfigured(context)) return;

        final Context app = context.getApplicationContext();
        final String comp = app.getPackageName() + "/" + MainActivity.class.getName();
        // goAsync keeps the broadcast open after onReceive returns; the finally block finishes it
        // on every path, including when a command throws.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Vent lidt efter boot, før vi sætter os som HOME.
                    sleep(5000);
                    // Sæt os som standard-HOME og start; pm bruges hvis cmd package fejler.
                    Boxes.runSu(new String[]{
                            "cmd package set-home-activity " + comp + " 2>/dev/null || pm set-home-activity " + comp,
                            "am start -n " + comp}, null);
                    sleep(4000);
                    Boxes.runSu(new String[]{"am start -n " + comp}, null);
                    // Start også direkte, hvis su ikke var tilgængelig.
                    try {
                        Intent me = new Intent(app, MainActivity.class);
                        // NEW_TASK is required when starting an activity from a non-activity
                        // context; CLEAR_TOP reuses an existing MainActivity instead of stacking a
                        // second copy.
                        me.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        app.startActivity(me);
                    } catch (Throwable ignored) { }
                } finally {
                    pr.finish();
                }
            }
            private void sleep(long ms) {
                try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
            }
        }).start();
    }
}
