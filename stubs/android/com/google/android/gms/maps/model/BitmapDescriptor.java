package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

// Stand-in for Google Maps' BitmapDescriptor: holds a marker's icon.
public class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
