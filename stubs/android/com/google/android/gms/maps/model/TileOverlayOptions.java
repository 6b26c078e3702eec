package com.google.android.gms.maps.model;

// Stand-in for Google Maps' TileOverlayOptions: keeps the overlay's tile provider.
public class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
