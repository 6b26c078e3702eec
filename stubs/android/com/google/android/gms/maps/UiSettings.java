package com.google.android.gms.maps;

// Stand-in for Google Maps' UiSettings. The stand-in map has no gestures or controls to switch
// (taps always reach the click listeners, as on the real map), so the settings change nothing.
public class UiSettings {
    public void setAllGesturesEnabled(boolean enabled) {}

    public void setZoomControlsEnabled(boolean enabled) {}

    public void setCompassEnabled(boolean enabled) {}

    public void setRotateGesturesEnabled(boolean enabled) {}

    public void setTiltGesturesEnabled(boolean enabled) {}

    public void setMapToolbarEnabled(boolean enabled) {}
}
