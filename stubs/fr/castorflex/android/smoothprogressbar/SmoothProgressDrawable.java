/*
 * Stand-in for SmoothProgressBar's SmoothProgressDrawable (fr.castorflex.android.smoothprogressbar),
 * which is not served; only its Callbacks are used.
 */
package fr.castorflex.android.smoothprogressbar;

public final class SmoothProgressDrawable {

    public interface Callbacks {
        void onStop();

        void onStart();
    }

    private SmoothProgressDrawable() {
    }
}
