package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

// Stand-in for the loading-button library's CircularProgressButton: while animating it shows
// "…" instead of its label and ignores taps.
public class CircularProgressButton extends Button {
    private boolean animating;
    private CharSequence label;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The library's button morphs into a spinning circle here; this stub only swaps its text.
     */
    public void startAnimation() {
        if (animating) return;
        animating = true;
        label = getText();
        setText("…");
    }

    public void revertAnimation() {
        if (!animating) return;
        animating = false;
        setText(label);
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    public boolean performClick() {
        return !animating && super.performClick();
    }
}
