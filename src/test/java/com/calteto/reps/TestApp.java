package com.calteto.reps;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calteto.reps.data.Repeaters;
import com.calteto.reps.data.RepeatersItem;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

/**
 * What every test shares: the app's static state back to a fresh start, and waiting on the main
 * looper while the app's background threads and tasks run.
 */
class TestApp {
    static void reset() {
        SG.setLocation(null);
        SG.sFilteredRepeatersString = null;
        SG.bFilteringNotFixRequestList = false;
        SG.setbShownWarningRestart(false);
    }

    /** A GPS fix at the given degrees. */
    static Location at(double lat, double lng) {
        // The provider name is only a label. Just the coordinates are set.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /** Berlin and Hamburg (DL1ABC's, 2 m and 70 cm) and Vienna (OE3XYZ's, 2 m), in the local table. */
    static void storeRepeaters() {
        Repeaters repeaters = new Repeaters(RuntimeEnvironment.getApplication());
        repeaters.save(repeater(1, "DB0BLN", 145600, "52.52", "13.405", "DL1ABC"));
        repeaters.save(repeater(2, "DB0HH", 438800, "53.55", "9.99", "DL1ABC"));
        repeaters.save(repeater(4, "OE1XAA", 144800, "48.2082", "16.3738", "OE3XYZ"));
    }

    static RepeatersItem repeater(int id, String callsign, double freq, String lat, String lng, String submitter) {
        return new RepeatersItem(id, "2024-03-01 10:00:00", submitter, "", callsign, freq, "-", "-600", lat, lng,
                "67.00", "", "", "", "", "Germany", "", "", "40", "", "1", "", "", "1", "0", "0", "0", "0", "0", "0",
                "0", "", 0);
    }

    /** Each row of a list as its adapter draws it: the views' texts joined by " | ". */
    static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // A list with no adapter gives no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh, with no recycled view, so it shows exactly what the adapter
            // draws.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder();
            // The separator goes only between texts, never before the first one.
            for (int id : ids) text.append(text.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
            rows.add(text.toString());
        }
        return rows;
    }

    /** Runs the main looper until the condition holds twice in a row, or fails after 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int held = 0;
        while (held < 2) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The posted main-looper tasks run here. The sleep below gives the background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            // Any miss resets the count, so two passes in a row must both hold.
            held = condition.getAsBoolean() ? held + 1 : 0;
            Thread.sleep(20);
        }
    }
}
