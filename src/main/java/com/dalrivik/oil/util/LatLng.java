/*
 * An immutable pair of latitude and longitude in degrees, with a haversine great-circle distance
 * in kilometres.
 */
package com.dalrivik.oil.util;

/**
 * 经纬度坐标。
 */
public class LatLng {
    /** 地球平均半径，单位公里 */
    private static final double EARTH_RADIUS = 6371.0;

    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * 两点间的球面距离（haversine），单位公里。
     */
    public static double getDistance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLng = Math.toRadians(b.lng - a.lng);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // min(1.0, …) stops rounding from pushing the asin argument above 1, which would give NaN
        // for nearly antipodal points. Example: (0,0) to (0,1) gives 2·6371·asin(sin 0.5°) ≈ 111.2
        // km.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
