/*
 * Stand-in for android-flipview's OverFlipMode (se.emilsjolander.flipview), which is not served.
 */
package se.emilsjolander.flipview;

public enum OverFlipMode {
    GLOW, RUBBER_BAND
}
