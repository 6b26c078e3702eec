package com.plattysoft.leonids;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import java.util.Random;

// Stand-in for the Leonids particle library's ParticleSystem: oneShot throws ImageViews of the
// drawable from the centre of a view in random directions into the parent view, each turning,
// scaled and fading out at the end of its time to live, then removed.
public class ParticleSystem {
    private final Random random = new Random();
    private final Activity activity;
    private final int drawableResId;
    private final long timeToLive;
    private final int parentViewId;
    private float minScale = 1, maxScale = 1;
    private float minSpeed, maxSpeed; // dp per ms
    private float minRotationSpeed, maxRotationSpeed; // degrees per second
    private long fadeOutMillis;
    private Interpolator fadeOutInterpolator = new LinearInterpolator();

    /**
     * maxParticles is ignored in this stub. Leonids instead pools that many particles, and oneShot
     * emits no more than maxParticles of them. Here each of the numParticles gets its own
     * ImageView, with no cap.
     */
    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive, int parentViewId) {
        this.activity = activity;
        this.drawableResId = drawableResId;
        this.timeToLive = timeToLive;
        this.parentViewId = parentViewId;
    }

    public void setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    public void setSpeedRange(float minSpeed, float maxSpeed) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
    }

    public void setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
    }

    public void setFadeOut(long milliseconds, Interpolator interpolator) {
        fadeOutMillis = milliseconds;
        fadeOutInterpolator = interpolator;
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    public void oneShot(View emitter, int numParticles) {
        final ViewGroup parent = (ViewGroup) activity.findViewById(parentViewId);
        int[] emitterLocation = new int[2], parentLocation = new int[2];
        emitter.getLocationInWindow(emitterLocation);
        parent.getLocationInWindow(parentLocation);
        float density = activity.getResources().getDisplayMetrics().density;
        for (int i = 0; i < numParticles; i++) {
            final ImageView particle = new ImageView(activity);
            particle.setImageResource(drawableResId);
            parent.addView(particle);
            float x = emitterLocation[0] - parentLocation[0] + emitter.getWidth() / 2f - particle.getDrawable().getIntrinsicWidth() / 2f;
            float y = emitterLocation[1] - parentLocation[1] + emitter.getHeight() / 2f - particle.getDrawable().getIntrinsicHeight() / 2f;
            double angle = random.nextDouble() * 2 * Math.PI;
            float distance = between(minSpeed, maxSpeed) * density * timeToLive;
            float scale = between(minScale, maxScale);
            particle.setScaleX(scale);
            particle.setScaleY(scale);
            ObjectAnimator move = ObjectAnimator.ofPropertyValuesHolder(particle,
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_X, x, x + distance * (float) Math.cos(angle)),
                    PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y, y + distance * (float) Math.sin(angle)),
                    PropertyValuesHolder.ofFloat(View.ROTATION, 0, between(minRotationSpeed, maxRotationSpeed) * timeToLive / 1000));
            move.setInterpolator(new LinearInterpolator());
            move.setDuration(timeToLive);
            ObjectAnimator fade = ObjectAnimator.ofFloat(particle, View.ALPHA, 1, 0);
            fade.setInterpolator(fadeOutInterpolator);
            fade.setStartDelay(timeToLive - fadeOutMillis);
            fade.setDuration(fadeOutMillis);
            AnimatorSet set = new AnimatorSet();
            set.playTogether(move, fade);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    parent.removeView(particle);
                }
            });
            set.start();
        }
    }
}
