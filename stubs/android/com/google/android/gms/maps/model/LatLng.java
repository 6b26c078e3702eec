package com.google.android.gms.maps.model;

// Stand-in for Google Maps' LatLng (the maps renderer needs Google Play services): a plain point.
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
