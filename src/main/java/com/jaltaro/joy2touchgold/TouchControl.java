/*
 * Base of the three control kinds: a rectangle in layout units with its centre and a hit test.
 * TouchProfile.load fills it through the package-private fields.
 */
package com.jaltaro.joy2touchgold;

/**
 * One control of the touch layout: a rectangle in layout units (fractions of the screen) that a
 * mapping presses through ControlLayout.findControl. type is 1 for a TouchButton, 2 for a
 * TouchStick and 3 for a TouchDragPad.
 */
public class TouchControl {

    public int type;
    /** The touch this control holds, or null before its first press. */
    public TouchPoint touch;

    float left;
    float top;
    float width;
    float height;

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getCenterX() {
        // A control at left 0.2 with width 0.1 has centre x 0.25.
        return left + width / 2.0f;
    }

    public float getCenterY() {
        return top + height / 2.0f;
    }

    /** Whether the point (layout units) lies inside the control, edges included. */
    boolean contains(float x, float y) {
        // Edges are included, so a point on a border shared by two controls hits both; findControl
        // then takes the later one.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }
}
