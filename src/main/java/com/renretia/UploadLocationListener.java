package com.renretia;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Stores each location fix as the player's last position, used for an upload.
 */
public class UploadLocationListener implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
        Player.setLastLongitude(location.getLongitude());
        Player.setLastLatitude(location.getLatitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
