/*
 * Reads the default display once to fix its natural size. Every size query then follows the
 * current rotation, so widths and heights track the screen as it turns. The touchscreen
 * coordinates from toDevice stay in the natural frame.
 */
package com.jaltaro.joy2touchgold;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Converts layout units (fractions of the screen's current width and height) to screen pixels,
 * and screen pixels to the virtual touchscreen's coordinates. The touchscreen keeps the display's
 * natural orientation, so a rotated screen is turned back.
 */
public class ScreenMapper {

    private final Display display;
    /** Display size in its natural orientation; the virtual touchscreen is created with it. */
    final int naturalWidth;
    final int naturalHeight;

    public ScreenMapper(Context context) {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getRealSize gives the full display, system bars included, in the rotation current at
        // construction.
        display.getRealSize(size);
        // A 1920x1080 reading taken at 90 degrees gives a natural size of 1080x1920.
        if (quarterTurn()) {
            naturalWidth = size.y;
            naturalHeight = size.x;
        } else {
            naturalWidth = size.x;
            naturalHeight = size.y;
        }
    }

    private boolean quarterTurn() {
        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    public int getWidth() {
        return quarterTurn() ? naturalHeight : naturalWidth;
    }

    public int getHeight() {
        return quarterTurn() ? naturalWidth : naturalHeight;
    }

    /** Linear with no origin shift, so offsets can be converted on their own and added. */
    public int toScreenX(float x) {
        // 0.25 on a 1920-wide screen gives 480.
        return Math.round(x * getWidth());
    }

    public int toScreenY(float y) {
        return Math.round(y * getHeight());
    }

    public int[] toDevice(int x, int y) {
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                // With natural 1080x1920 and the screen at 1920x1080, screen (0, 0) becomes device
                // (1079, 0), and screen (1919, 1079) becomes device (0, 1919).
                return new int[]{ naturalWidth - 1 - y, x };
            case Surface.ROTATION_180:
                return new int[]{ naturalWidth - 1 - x, naturalHeight - 1 - y };
            case Surface.ROTATION_270:
                return new int[]{ y, naturalHeight - 1 - x };
            default:
                return new int[]{ x, y };
        }
    }
}
