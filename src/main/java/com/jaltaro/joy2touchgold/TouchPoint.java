/*
 * Holds the state of one finger, which NativeFunctions builds in handleTouch and advances in
 * processTouches. It records which kind of control the finger belongs to and its position. It also
 * keeps separate small state machines for sticks, drag pads and swipes, each with its own time
 * stamps.
 */
package com.jaltaro.joy2touchgold;

/**
 * One virtual finger: one multitouch slot that NativeFunctions.processTouches writes to the touch
 * driver on every tick. Positions are in layout units (see ScreenMapper) unless noted.
 */
public class TouchPoint {

    /** Slot from NativeFunctions.acquireSlot; -1 once the touch has been removed. */
    public int slot = -1;
    /** 1 while the finger is down, 0 to lift it. */
    public int down;
    /** The touch is to go away at the end of the tick. */
    public boolean released;
    /** A release hold is running since releaseStart; a drag pad's lasts releaseDelay ms. */
    public boolean releasing;
    public long releaseStart;
    public long releaseDelay;

    /**
     * OverlayView uses isStick to add the offset and isPointer to draw at the IR pointer.
     */
    public boolean isButton;
    public boolean isStick;
    public boolean isDragPad;
    public boolean isPointer;

    public float posX;
    public float posY;

    // Stick: deflection from the centre, and the press animation (stickState 1 to 3, 0 = follow).
    public float offsetX;
    public float offsetY;
    public boolean edgeMode;
    public float stickRadius;
    public int stickState;
    public long stickTime;
    public float stickStep;
    public long stickStepTime;

    // Drag pad: state 1 wait, 2 down, 3 drag, 4 lifted at the edge; bounds in screen units.
    public int dragState;
    public long dragTime;
    public float dragDeltaX;
    public float dragDeltaY;
    /**
     * The drag's start point, where wrapAtEdge puts the finger back.
     */
    public float centerX;
    public float centerY;
    public boolean wrapAtEdge;
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;

    // Swipe button: state 1 wait, 2 down at the centre, 3 steps toward swipeEnd, 0 idle.
    public boolean hasSwipe;
    public int swipeState;
    public long swipeTime;
    public long swipeStepTime;
    public float swipeStep;
    public float swipeEndX;
    public float swipeEndY;

    /**
     * handleTouch sets no drag state on a new drag-pad touch, so every touch starts at state 1
     * from now; processTouches sends nothing for a held pad outside states 1 to 4. A swipe stays
     * idle (0) until handleTouch starts it.
     */
    public TouchPoint(NativeFunctions owner) {
        dragState = 1;
        // The first state's start time, taken from the wall clock.
        dragTime = System.currentTimeMillis();
    }
}
