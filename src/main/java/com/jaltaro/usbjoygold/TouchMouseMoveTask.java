/*
 * Runs as a blocking polling loop: it reads the cursor position and screen size once, then each
 * tick adds the stick axes divided by DIVISOR, clamps the result to the screen and injects a move.
 */
package com.jaltaro.usbjoygold;

import com.jaltaro.joy2touchgold.TouchOverlay;

/**
 * Touch-mouse (hotkey 231): while the stick is off centre, moves the touch cursor by the stick's
 * axis values every TICK ms, until the IME clears touchMouseMoving or touch-mouse goes off.
 */
class TouchMouseMoveTask implements Runnable {
    static final int TICK = 20;
    /** Axis units per pixel per tick: a full deflection of 128 moves 8 px. */
    static final float DIVISOR = 16f;

    private final USBJoyIME ime;
    private final ButtonMapping mapping;

    TouchMouseMoveTask(USBJoyIME ime, ButtonMapping mapping) {
        this.ime = ime;
        this.mapping = mapping;
    }

    @Override
    public void run() {
        TouchOverlay overlay = ime.usbService != null ? ime.usbService.touchControl : null;
        if (overlay == null) {
            return;
        }
        // The position is kept locally from here on, so cursor moves made elsewhere during the
        // loop are overwritten on the next tick.
        float x = overlay.mouseCursor.posX;
        float y = overlay.mouseCursor.posY;
        int width = overlay.screenMapper.getWidth();
        int height = overlay.screenMapper.getHeight();
        while (ime.touchMouseMoving && ime.TouchMouseOn) {
            // Example: an axis value of 64 moves 4 px a tick; at the edge the clamp holds x at 0
            // or width - 1.
            x = Math.max(0, Math.min(x + mapping.axisValues[0] / DIVISOR, width - 1));
            y = Math.max(0, Math.min(y + mapping.axisValues[1] / DIVISOR, height - 1));
            overlay.injector.moveTo(x, y);
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
                // An interrupt ends the task at once.
                return;
            }
        }
    }
}
