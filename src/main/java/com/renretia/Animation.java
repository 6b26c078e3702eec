package com.renretia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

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
     * Shows the hidden marker and lets it fall onto its spot within 600 ms. Only the anchor moves
     * (from five pin heights above down to the pin's tip), so the marker's position stays the
     * guess that callers read right after this call.
     */
    public static void dropPinEffect(final Marker marker, GoogleMap map) {
        final long start = SystemClock.uptimeMillis();
        final Interpolator fall = new AccelerateInterpolator();
        Runnable step = new Runnable() {
            @Override
            public void run() {
                float done = Math.min(1f, (SystemClock.uptimeMillis() - start) / 600f);
                marker.setAnchor(0.5f, 6f - 5f * fall.getInterpolation(done));
                if (done < 1f) {
                    delayed(16, this);
                }
            }
        };
        // The first step sets the starting height before the marker is drawn
        step.run();
        marker.setVisible(true);
    }

    /**
     * Runs the runnable on the main thread after the given delay in milliseconds.
     */
    public static void delayed(int ms, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, ms);
    }
}
