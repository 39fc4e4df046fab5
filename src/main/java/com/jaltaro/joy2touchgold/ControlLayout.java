/*
 * Holds one TouchOverlay's layout, built from a TouchProfile. It keeps the profile's controls
 * vector itself, not a copy, so both see the same controls. It also holds the key pass-through and
 * preview flags and a MouseScheme. The constructor reads overlay.injector, so the overlay must
 * create its injector first. findControl turns a mapping's target into the control under it,
 * sendKey types through the service's IME, and refreshPreview asks the overlay to redraw.
 */
package com.jaltaro.joy2touchgold;

import com.jaltaro.usbjoygold.USBJoyIME;

import java.util.Vector;

/**
 * The touch layout shown on the overlay: its controls, the mouse scheme and how keys pass.
 */
public class ControlLayout {

    private final TouchOverlay overlay;
    final Vector<TouchControl> controls;
    /** Keys go through as keys instead of touching. */
    public boolean keyPassThrough;
    /** Touches are only drawn on the overlay, not sent (edit mode). */
    public boolean previewMode;
    public MouseScheme mouseScheme;

    ControlLayout(TouchOverlay overlay, TouchProfile profile) {
        this.overlay = overlay;
        controls = profile.controls;
        keyPassThrough = profile.keyPassThrough;
        mouseScheme = new MouseScheme(this, overlay.injector, profile);
    }

    /**
     * The topmost control at (targetX, targetY), in thousandths of the screen, or null. The
     * control's kind decides how the input code is used, so code does not pick the control.
     */
    public TouchControl findControl(int targetX, int targetY, int code) {
        // A target of 500 becomes 0.5, the fraction unit the control rectangles use; an unbound
        // target of -1 becomes -0.001.
        float x = targetX / 1000.0f;
        float y = targetY / 1000.0f;
        // Walks from the end, so where controls overlap, the one OverlayView draws last wins.
        for (int i = controls.size() - 1; i >= 0; i--) {
            if (controls.get(i).contains(x, y)) return controls.get(i);
        }
        return null;
    }

    /** Types keyCode once through the IME; only presses (value 1) are passed. */
    public void sendKey(int type, int keyCode, int value, int targetX, int targetY, int code) {
        USBJoyIME ime = overlay.service.ime;
        // Values other than 1 are dropped; a press sends a down and then an up, so no key is left
        // held.
        if (ime != null && value == 1) {
            ime.sendKey(false, keyCode, 1);
            ime.sendKey(false, keyCode, 0);
        }
    }

    /** Redraws the touches of this tick on the overlay. */
    public void refreshPreview() {
        overlay.redraw();
    }
}
