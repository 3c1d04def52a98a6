package com.calteto.reps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * What every test shares: the app's static state back to a fresh start, and waiting on the main
 * looper while the app's background threads and tasks run.
 */
class TestApp {
    static void reset() {
        SG.setLocation(null);
        SG.sFileteredRepeatersString = null;
        SG.bFilteringNotFixRequestList = false;
        SG.setbShownWarringRestart(false);
    }

    /** Runs the main looper until the condition holds twice in a row, or fails after 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        int held = 0;
        while (held < 2) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            held = condition.getAsBoolean() ? held + 1 : 0;
            Thread.sleep(20);
        }
    }
}
