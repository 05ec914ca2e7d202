/*
 * Checks the root shell runner and package queries of Boxes, and the Prefs helpers that normalise
 * the server, build the page URL and split the managed list.
 */
package dk.zenvotix.tv;

import static dk.zenvotix.tv.Box.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoxesTest {

    @Test public void runSuStreamsOutputAndMarksEachCommand() throws Exception {
        box("", false);
        final List<String> lines = new ArrayList<>();
        assertTrue(Boxes.runSu(new String[] {"pm enable com.swe.dgbluancher", "pm enable com.gone"}, lines::add));
        // Each output line arrives indented by three spaces and is followed by its command, marked
        // ✓ after success or • after an error; runSu still returns true.
        assertEquals(Arrays.asList("   Package com.swe.dgbluancher new state: enabled", "✓ pm enable com.swe.dgbluancher",
                "   Error: Unknown package: com.gone", "• pm enable com.gone"), lines);
        assertTrue(Boxes.runSu(new String[] {"am start -n x/.Y"}, null));
        // A null callback is accepted, and the log holds every command line in order.
        assertEquals("pm enable com.swe.dgbluancher\npm enable com.gone\nam start -n x/.Y\n", boxLog());
    }

    @Test public void packageQueriesFallBackQuietly() throws Exception {
        // With no other launcher the app is the default home. Once another launcher is installed
        // it is not, and otherLaunchers lists the new one.
        assertTrue(Boxes.isDefaultHome(app()));
        assertTrue(Boxes.otherLaunchers(app()).isEmpty());
        launcher("com.swe.dgbluancher");
        assertFalse(Boxes.isDefaultHome(app()));
        assertEquals(Arrays.asList("com.swe.dgbluancher"), Boxes.otherLaunchers(app()));
        assertEquals("ZenvoTix TV", Boxes.label(app(), app().getPackageName()));
        // An unknown package's label is its name.
        assertEquals("com.gone", Boxes.label(app(), "com.gone"));
        assertTrue(Boxes.isInstalled(app(), "com.swe.dgbluancher") && Boxes.isEnabled(app(), "com.swe.dgbluancher"));
        assertFalse(Boxes.isInstalled(app(), "com.gone") || Boxes.isEnabled(app(), "com.gone"));
    }

    @Test public void prefsNormaliseServerBuildUrlAndSplitManaged() throws Exception {
        // An empty or blank server falls back to the default.
        for (String s : new String[] {"", "  "}) {
            Prefs.get(app()).edit().putString(Prefs.KEY_SERVER, s).commit();
            assertEquals(Prefs.DEFAULT_SERVER, Prefs.server(app()));
        }
        Prefs.get(app()).edit().putString(Prefs.KEY_SERVER, " 127.0.0.1:8080// ").putString(Prefs.KEY_LICENSE, " A B ").commit();
        // The server is trimmed, loses its trailing slashes and gets https when it has no scheme;
        // the license is trimmed and percent-encoded.
        assertEquals("https://127.0.0.1:8080", Prefs.server(app()));
        assertEquals("https://127.0.0.1:8080/tv/A%20B", Prefs.url(app()));
        Prefs.get(app()).edit().putString(Prefs.KEY_SERVER, "http://127.0.0.1/").putInt(Prefs.KEY_OVERSCAN, 0)
                .putBoolean(Prefs.KEY_CLUB, false).putBoolean(Prefs.KEY_ADS, false).commit();
        // An http scheme is kept. With overscan 0 and club and ads off, each setting shows up as a
        // zero query parameter.
        assertEquals("http://127.0.0.1/tv/A%20B?club=0&sponsors=0&overscan=0", Prefs.url(app()));
        Prefs.get(app()).edit().putString(Prefs.KEY_MANAGED, " a,,b ,a ").commit();
        // Entries are trimmed, blanks dropped and duplicates removed in first-seen order.
        assertEquals(Arrays.asList("a", "b"), Prefs.managed(app()));
        Prefs.setManaged(app(), new ArrayList<String>());
        assertTrue(Prefs.managed(app()).isEmpty());
    }
}
