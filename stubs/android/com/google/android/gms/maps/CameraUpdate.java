package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

// Stand-in for Google Maps' CameraUpdate: the position the camera moves to.
public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
