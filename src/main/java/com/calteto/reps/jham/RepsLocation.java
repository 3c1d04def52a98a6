package com.calteto.reps.jham;

/**
 * A point on the earth, made from degrees or from a 6-character Maidenhead locator (the centre of
 * its subsquare), with its own locator and the initial great-circle bearing to another point.
 */
public class RepsLocation {
    private final Angle latitude;
    private final Angle longitude;

    public RepsLocation(double lat, double lng) {
        latitude = new Angle(lat);
        longitude = new Angle(lng);
    }

    /**
     * Field letters count 20 degrees of longitude and 10 of latitude, square digits 2 and 1, and
     * subsquare letters 5 and 2.5 minutes.
     */
    public RepsLocation(String locator) {
        String loc = locator.toUpperCase();
        // For example, "JO61uc" gives longitude 9*20 + 6*2 + 20*(2/24) + 1/24 - 180 = 13.7083 and
        // latitude 14*10 + 1 + 2/24 + 0.5/24 - 90 = 51.1042. The locator needs at least six
        // characters, and its letters and digits are not range-checked.
        double lng = (loc.charAt(0) - 'A') * 20 + (loc.charAt(2) - '0') * 2 + (loc.charAt(4) - 'A') * (2.0 / 24) + 1.0 / 24 - 180;
        double lat = (loc.charAt(1) - 'A') * 10 + (loc.charAt(3) - '0') + (loc.charAt(5) - 'A') * (1.0 / 24) + 0.5 / 24 - 90;
        latitude = new Angle(lat);
        longitude = new Angle(lng);
    }

    public Angle getLatitude() {
        return latitude;
    }

    public Angle getLongitude() {
        return longitude;
    }

    public String toMaidenhead() {
        return toMaidenhead(latitude.toDegrees(), longitude.toDegrees());
    }

    public static String toMaidenhead(double lat, double lng) {
        // Clamped just below 360 and 180, so 180 degrees of longitude or 90 of latitude still
        // falls in the last field, R, not a 19th.
        double x = Math.min(Math.max(lng + 180, 0), 359.999999);
        double y = Math.min(Math.max(lat + 90, 0), 179.999999);
        // x % 2 * 12 and y % 1 * 24 give the subsquare index 0 to 23. For 48.137, 11.575, x is
        // 191.575 and y is 138.137, which gives "JN58sd".
        return "" + (char) ('A' + (int) (x / 20)) + (char) ('A' + (int) (y / 10))
                + (char) ('0' + (int) (x % 20 / 2)) + (char) ('0' + (int) (y % 10))
                + (char) ('a' + (int) (x % 2 * 12)) + (char) ('a' + (int) (y % 1 * 24));
    }

    /**
     * Initial great-circle bearing from this point to the other, in degrees from 0 (north) to
     * under 360, clockwise.
     */
    public double getBearing(RepsLocation to) {
        double lat1 = Math.toRadians(latitude.toDegrees());
        double lat2 = Math.toRadians(to.latitude.toDegrees());
        double dLng = Math.toRadians(to.longitude.toDegrees() - longitude.toDegrees());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        // atan2 gives -180 to 180. Adding 360 before the remainder maps -90 to 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * A latitude or longitude.
     */
    public static class Angle {
        private final double degrees;

        Angle(double degrees) {
            this.degrees = degrees;
        }

        public double toDegrees() {
            return degrees;
        }
    }
}
