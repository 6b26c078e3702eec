package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;

// Stand-in for Google Maps' GoogleMap (a renderer on Google Play services). The whole world fills
// the SupportMapFragment's view in a plain equirectangular projection: x runs from longitude -180
// to 180, y from latitude 90 to -90. Visible markers are drawn there by their anchor; a tap on
// one goes to the marker-click listener, any other tap to the map-click listener. The camera and
// the tile overlays are kept but not drawn.
public class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final ArrayList<Marker> markers = new ArrayList<>();
    private final ArrayList<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0);
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cameraPosition = update.position;
        if (callback != null) callback.onFinish();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers, view);
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlays.add(options);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    private float x(LatLng point) {
        return (float) ((point.longitude + 180) / 360 * view.getWidth());
    }

    private float y(LatLng point) {
        return (float) ((90 - point.latitude) / 180 * view.getHeight());
    }

    // The icon's top left corner, placed so that its anchor sits on the marker's position
    private float left(Marker marker) {
        return x(marker.getPosition()) - marker.anchorU * marker.icon.getWidth();
    }

    private float top(Marker marker) {
        return y(marker.getPosition()) - marker.anchorV * marker.icon.getHeight();
    }

    void draw(Canvas canvas) {
        for (Marker marker : markers) {
            if (marker.isVisible() && marker.icon != null)
                canvas.drawBitmap(marker.icon, left(marker), top(marker), null);
        }
    }

    void tap(float tapX, float tapY) {
        // The topmost (last added) visible marker whose icon is under the tap gets the click
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (!marker.isVisible() || marker.icon == null) continue;
            float left = left(marker), top = top(marker);
            if (tapX >= left && tapX <= left + marker.icon.getWidth() && tapY >= top && tapY <= top + marker.icon.getHeight()) {
                if (onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(marker);
                return;
            }
        }
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(new LatLng(90 - 180.0 * tapY / view.getHeight(), 360.0 * tapX / view.getWidth() - 180));
    }
}
