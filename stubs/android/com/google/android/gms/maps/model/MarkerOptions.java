package com.google.android.gms.maps.model;

// Stand-in for Google Maps' MarkerOptions. The stand-in map never tilts or rotates, so flat changes nothing.
public class MarkerOptions {
    LatLng position;
    boolean visible = true;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
