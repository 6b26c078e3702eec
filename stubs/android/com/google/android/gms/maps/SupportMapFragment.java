package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

// Stand-in for Google Maps' SupportMapFragment: a plain light blue view showing the stand-in
// GoogleMap, which it hands to getMapAsync callers on the main thread once the view exists.
public class SupportMapFragment extends Fragment {
    private GoogleMap googleMap;
    private final ArrayList<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                googleMap.draw(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every touch ending in ACTION_UP counts as a tap here, even after a drag, while
                // the real map pans on drags and clicks only on taps.
                if (event.getAction() == MotionEvent.ACTION_UP) googleMap.tap(event.getX(), event.getY());
                return true;
            }
        };
        view.setBackgroundColor(0xFFA8D4F0);
        googleMap = new GoogleMap(view);
        for (OnMapReadyCallback callback : waitingCallbacks) getMapAsync(callback);
        waitingCallbacks.clear();
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (googleMap == null) {
            waitingCallbacks.add(callback);
            return;
        }
        final GoogleMap map = googleMap;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
