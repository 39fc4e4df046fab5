/*
 * Tracks the touch-mouse cursor's position and visibility, and asks the overlay to redraw after
 * every change.
 */
package com.jaltaro.joy2touchgold;

/**
 * The touch-mouse cursor: shown while touch-mouse is on, moved by NativeFunctions.moveTo and
 * touched at by enableTouchscreen. Position in screen units, starting at the screen centre.
 */
public class MouseCursor {

    private final TouchOverlay overlay;
    public float posX;
    public float posY;
    public boolean shown;

    MouseCursor(TouchOverlay overlay) {
        this.overlay = overlay;
        // Integer division: a 1080-wide screen starts the cursor at 540, and a 1081-wide one also
        // at 540.
        posX = overlay.screenMapper.getWidth() / 2;
        posY = overlay.screenMapper.getHeight() / 2;
    }

    /** Keeps the cursor on the screen. */
    void moveTo(float x, float y) {
        // Clamped to [0, width - 1]: on a 1920-wide screen, x = 2000 becomes 1919 and x = -5
        // becomes 0.
        posX = Math.max(0, Math.min(x, overlay.screenMapper.getWidth() - 1));
        posY = Math.max(0, Math.min(y, overlay.screenMapper.getHeight() - 1));
        overlay.redraw();
    }

    public void show() {
        shown = true;
        overlay.redraw();
    }

    public void hide() {
        shown = false;
        overlay.redraw();
    }
}
