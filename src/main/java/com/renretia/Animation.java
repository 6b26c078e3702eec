package com.renretia;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Small effects shared by the screens.
 */
public class Animation {

    /**
     * Press feedback: the view shrinks a little while touched. The touch is not consumed, so the
     * view's click listeners keep working; calling this again just sets the same feedback.
     */
    public static void onClick(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float scale = pressed(event) ? 0.95f : 1f;
                v.setScaleX(scale);
                v.setScaleY(scale);
                return false;
            }
        });
    }

    /**
     * Press feedback for icons: the view fades while touched, without consuming the touch.
     */
    public static void onTapAlpha(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setAlpha(pressed(event) ? 0.5f : 1f);
                return false;
            }
        });
    }

    private static boolean pressed(MotionEvent event) {
        int action = event.getActionMasked();
        return action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }

    /**
     * Shows the hidden marker where it was placed. The pin is not moved for a falling effect:
     * callers read its position as the guess (submit, tapped hint pin) right after this call, and
     * the map offers no way to draw it away from its position.
     */
    public static void dropPinEffect(Marker marker, GoogleMap map) {
        marker.setVisible(true);
    }

    /**
     * Runs the runnable on the main thread after the given delay in milliseconds.
     */
    public static void delayed(int ms, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, ms);
    }
}
