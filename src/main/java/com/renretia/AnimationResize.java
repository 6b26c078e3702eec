package com.renretia;

import android.view.View;
import android.view.animation.Transformation;

/**
 * Changes a view's layout width from its current width to the target width. The view is shown
 * while the animation runs; with hideWhenDone it is set GONE at the end.
 */
public class AnimationResize extends android.view.animation.Animation {
    private final View view;
    private final int startWidth;
    private final int targetWidth;
    private final boolean hideWhenDone;

    public AnimationResize(View view, int targetWidth, boolean hideWhenDone) {
        this.view = view;
        this.startWidth = view.getWidth();
        this.targetWidth = targetWidth;
        this.hideWhenDone = hideWhenDone;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().width = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        view.setVisibility(hideWhenDone && interpolatedTime >= 1 ? View.GONE : View.VISIBLE);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
