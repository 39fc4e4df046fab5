/*
 * Marks a control as a button (type 1) and holds its optional swipe settings.
 */
package com.jaltaro.joy2touchgold;

/**
 * A button: pressed, it puts one finger on its centre. With a swipe direction it swipes instead,
 * from its centre toward centre + 3.5 * (swipeX, swipeY).
 */
public class TouchButton extends TouchControl {

    /** -1 for no swipe. */
    public int swipeDirection = -1;
    /** Swipe vector in layout units. */
    public float swipeX;
    public float swipeY;

    public TouchButton() {
        // OverlayView tests this number, not the class.
        type = 1;
    }
}
