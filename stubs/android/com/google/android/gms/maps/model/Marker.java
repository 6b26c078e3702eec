package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

// Stand-in for Google Maps' Marker: a pin on the stand-in map's view, keeping its position,
// anchor and visibility. The map (com.google.android.gms.maps.GoogleMap) creates it with its marker list and view.
public class Marker {
    private final List<Marker> markers;
    private final View view;
    private final LatLng position;
    private boolean visible;
    /** The icon drawn with its anchor on the position; null draws nothing. */
    public final Bitmap icon;
    /** The icon's point that sits on the position, in shares of its width and height (bottom centre at first). */
    public float anchorU = 0.5f, anchorV = 1f;

    public Marker(MarkerOptions options, List<Marker> markers, View view) {
        this.markers = markers;
        this.view = view;
        position = options.position;
        visible = options.visible;
        icon = options.icon == null ? null : options.icon.bitmap;
        markers.add(this);
        view.invalidate();
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        view.invalidate();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        view.invalidate();
    }

    public void remove() {
        markers.remove(this);
        view.invalidate();
    }
}
