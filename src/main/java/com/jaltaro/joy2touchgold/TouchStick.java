/*
 * Marks a control as a stick (type 2) with edge mode, the axis range of the mapping that last
 * pressed it, and a radius from its width.
 */
package com.jaltaro.joy2touchgold;

/**
 * A virtual analog stick: a finger held on its centre and pushed toward the deflection, at most
 * by the radius (half the control's width, in layout units). In edge mode the push is all or
 * nothing.
 */
public class TouchStick extends TouchControl {

    public boolean edgeMode;
    /**
     * Axis range of the mapping that last pressed the stick (its stick range); edgeNudge
     * compares deflections with it.
     */
    public long minX = -128;
    /**
     * Together with minX and the Y pair, the defaults are the signed 8-bit range that toAxisValues
     * gives for eight bits per axis.
     */
    public long maxX = 127;
    public long minY = -128;
    public long maxY = 127;

    public TouchStick() {
        type = 2;
    }

    public float getRadius() {
        // Width 0.2 gives radius 0.1 in layout units.
        return width / 2.0f;
    }
}
