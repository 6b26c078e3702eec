package com.renretia;

/**
 * Distances on the globe and their display in the player's unit.
 */
public class GeoMath {

    /**
     * Distance unit codes, as stored in Player and exchanged with the server (distance_unit,
     * measurement).
     */
    public static final int SYSTEM_METRIC = 0;
    public static final int SYSTEM_IMPERIAL = 1;

    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double KM_PER_MILE = 1.609344;

    /**
     * Great-circle distance between two points in degrees. The unit "K" (kilometres) is the only
     * one the app asks for, so the result is always in km.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2, String unit) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The distance given in km as text in the given unit, e.g. "1234 km" or "767 mi".
     */
    public static String getConvertedDistance(int km, int unit) {
        if (unit == SYSTEM_IMPERIAL) {
            return Math.round(km / KM_PER_MILE) + " mi";
        }
        return km + " km";
    }
}
