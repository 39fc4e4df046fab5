/*
 * Turns each report's basic IR block into a screen point. It decodes up to four dots, averages the
 * visible ones, adds the calibration shift, mirrors X and scales to the screen. isTracking gates
 * the work on tracking or shown. Calibration records the shift that moves the last aimed point to
 * the camera centre. Every change to the point or its visibility asks the overlay to redraw.
 */
package com.jaltaro.joy2touchgold;

/**
 * The Wii remote's IR pointer. JoystickConnection hands it the IR bytes of each report; while it
 * is tracked or shown they move touchX/touchY (screen units), where key 234 touches. A
 * calibration, held on key 234, makes the point aimed at when it ends the screen centre.
 */
public class Pointer {

    /** Camera resolution of the IR dots. */
    static final int IR_WIDTH = 1024;
    static final int IR_HEIGHT = 768;

    private final TouchOverlay overlay;
    public boolean tracking;
    public boolean shown;
    public int touchX;
    public int touchY;
    boolean calibrating;
    /** Last aimed point and the calibration shift, in camera units. */
    int rawX = -1;
    /**
     * rawX and rawY stay -1 until update first sees a dot; until then, endCalibration keeps the
     * old shift.
     */
    int rawY = -1;
    int shiftX;
    int shiftY;

    Pointer(TouchOverlay overlay) {
        this.overlay = overlay;
        touchX = overlay.screenMapper.getWidth() / 2;
        touchY = overlay.screenMapper.getHeight() / 2;
    }

    /** Turning tracking on shows the pointer, turning it off hides it. */
    public void toggleTracking() {
        tracking = !tracking;
        shown = tracking;
        overlay.redraw();
    }

    /** Whether the IR camera is needed: while tracked or shown. */
    public boolean isTracking() {
        return tracking || shown;
    }

    public void toggleHidden() {
        shown = !shown;
        overlay.redraw();
    }

    public void startCalibration() {
        calibrating = true;
    }

    public void endCalibration() {
        if (calibrating && rawX >= 0) {
            // Aiming at camera x 412 gives shiftX 512 - 412 = 100, so that spot maps to 0.5
            // afterwards.
            shiftX = IR_WIDTH / 2 - rawX;
            shiftY = IR_HEIGHT / 2 - rawY;
        }
        calibrating = false;
    }

    /**
     * ir is the basic IR block (10 bytes, two dots per 5 bytes). The pointer aims at the middle
     * of the visible dots; the camera sees the bar move left when the remote turns right, so X
     * is mirrored. With no dot visible the pointer stays where it is.
     */
    public void update(byte[] ir) {
        // Blocks shorter than 10 bytes are ignored, and so is every block while the pointer is
        // neither tracked nor shown.
        if (!isTracking() || ir == null || ir.length < 10) return;
        int sumX = 0, sumY = 0, dots = 0;
        for (int i = 0; i < 2; i++) {
            // The third byte of each group of five holds the top two bits of each coordinate: bits
            // 4-5 for x1, 6-7 for y1, 0-1 for x2 and 2-3 for y2, giving 10-bit values.
            int high = ir[i * 5 + 2] & 0xFF;
            int x1 = (ir[i * 5] & 0xFF) | ((high >> 4) & 3) << 8;
            int y1 = (ir[i * 5 + 1] & 0xFF) | ((high >> 6) & 3) << 8;
            int x2 = (ir[i * 5 + 3] & 0xFF) | (high & 3) << 8;
            int y2 = (ir[i * 5 + 4] & 0xFF) | ((high >> 2) & 3) << 8;
            // A Y of 1023, all ten bits set, is not counted as a dot.
            if (y1 != 1023) { sumX += x1; sumY += y1; dots++; }
            if (y2 != 1023) { sumX += x2; sumY += y2; dots++; }
        }
        if (dots == 0) return;
        rawX = sumX / dots;
        rawY = sumY / dots;
        // rawX 256 with no shift gives x = 1 - 0.25 = 0.75, right of centre.
        float x = 1.0f - (float) (rawX + shiftX) / IR_WIDTH;
        float y = (float) (rawY + shiftY) / IR_HEIGHT;
        touchX = Math.max(0, Math.min(overlay.screenMapper.toScreenX(x), overlay.screenMapper.getWidth() - 1));
        touchY = Math.max(0, Math.min(overlay.screenMapper.toScreenY(y), overlay.screenMapper.getHeight() - 1));
        overlay.redraw();
    }
}
