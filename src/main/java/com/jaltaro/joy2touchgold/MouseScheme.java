/*
 * Checks whether a key is the touch-mouse click key; if so, it holds the virtual touchscreen down
 * while the key is held. Every other key is left to ControlLayout.
 */
package com.jaltaro.joy2touchgold;

/**
 * How keys act together with the touch-mouse cursor: they pass through as keys, or the scheme's
 * click key touches at the cursor.
 */
public class MouseScheme {

    private final ControlLayout layout;
    private final NativeFunctions injector;
    public boolean keyPassThrough;
    /** Touches at the cursor while held; -1 for none. */
    int clickKey;

    MouseScheme(ControlLayout layout, NativeFunctions injector, TouchProfile profile) {
        this.layout = layout;
        this.injector = injector;
        keyPassThrough = profile.mouseKeyPassThrough;
        clickKey = profile.mouseClickKey;
    }

    public void sendKey(int type, int keyCode, int value, int targetX, int targetY, int code) {
        // Takes the layout's path, so the key is typed once on press through the IME.
        layout.sendKey(type, keyCode, value, targetX, targetY, code);
    }

    /** True when the key was the click key and touched at the cursor; no control is touched then. */
    public boolean handleKey(int type, int keyCode, int value, int targetX, int targetY, int code) {
        // With no click key set (-1), every key falls through, even one whose keyCode is -1.
        if (clickKey == -1 || keyCode != clickKey) return false;
        // Value 1 presses; any other value lifts the mouse touch.
        if (value == 1) {
            injector.enableTouchscreen();
        } else {
            injector.disableTouchscreen();
        }
        return true;
    }
}
