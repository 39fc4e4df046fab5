/*
 * Marks a control as a drag pad (type 3) and holds its drag settings, all filled in by
 * TouchProfile.load.
 */
package com.jaltaro.joy2touchgold;

/**
 * A drag area ("camera look"): while its stick is pushed, a finger drags from its centre at a
 * speed set by the deflection and sensitivity. With wrapAtEdge the finger goes back to the centre
 * when it reaches the bounds; on release it stays down releaseDelay ms.
 */
public class TouchDragPad extends TouchControl {

    public boolean wrapAtEdge;
    /** Strength for the drag step: above 0 multiplies it by 1 + sensitivity, below 0 cuts it by percent. */
    public float sensitivity;
    /**
     * In milliseconds; a profile without a value gives 100.
     */
    public long releaseDelay;
    /** The pad's bounds in screen units, set when the layout is loaded. */
    public int minX;
    /**
     * Like minX, computed from the screen size at the moment the profile is loaded.
     */
    public int maxX;
    public int minY;
    public int maxY;

    public TouchDragPad() {
        type = 3;
    }
}
