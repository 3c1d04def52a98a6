/*
 * Unit tests of RepsLocation: six-character Maidenhead locators of known places, a parsed locator
 * standing for its subsquare's centre, and bearings to points due north, east, south and west.
 */
package com.calteto.reps.jham;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RepsLocationTest {
    @Test
    public void locatorOfAKnownPlace() {
        assertEquals("JO62qm", RepsLocation.toMaidenhead(52.52, 13.405));
        assertEquals("JO62qm", new RepsLocation(52.52, 13.405).toMaidenhead());
        assertEquals("FN20xr", RepsLocation.toMaidenhead(40.7128, -74.006));
    }

    @Test
    public void locatorStandsForTheCentreOfItsSquare() {
        RepsLocation location = new RepsLocation("JO62QM");
        // For JO62QM, O and 2 give 52°, m (12) adds 12/24° and half a subsquare adds 0.5/24°. J
        // and 6 give 12° east, q (16) adds 16 × 2/24°, and half a subsquare adds 1/24°.
        assertEquals(52 + 12.5 / 24, location.getLatitude().toDegrees(), 1e-9);
        assertEquals(12 + 16 / 12.0 + 1 / 24.0, location.getLongitude().toDegrees(), 1e-9);
        assertEquals("JO62qm", location.toMaidenhead());
    }

    @Test
    public void bearingToTheFourPoints() {
        RepsLocation origin = new RepsLocation(10, 20);
        assertEquals(0, origin.getBearing(new RepsLocation(15, 20)), 1e-9);
        assertEquals(90, origin.getBearing(new RepsLocation(10, 20.001)), 0.01);
        assertEquals(180, origin.getBearing(new RepsLocation(5, 20)), 1e-9);
        assertEquals(270, origin.getBearing(new RepsLocation(10, 19.999)), 0.01);
    }
}
