/*
 * Stand-in for SmoothProgressBar (fr.castorflex.android.smoothprogressbar), which is not served:
 * an indeterminate horizontal bar that runs between progressiveStart and progressiveStop and tells
 * its callbacks when it starts and stops.
 */
package fr.castorflex.android.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {
    private SmoothProgressDrawable.Callbacks callbacks;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
    }

    public void setSmoothProgressDrawableCallbacks(SmoothProgressDrawable.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void progressiveStart() {
        setIndeterminate(true);
        setVisibility(VISIBLE);
        if (callbacks != null) {
            callbacks.onStart();
        }
    }

    public void progressiveStop() {
        setIndeterminate(false);
        if (callbacks != null) {
            callbacks.onStop();
        }
    }
}
