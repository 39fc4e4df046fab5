/*
 * Moves the touch-mouse cursor from a posted Runnable, with the target fixed when the task is
 * built.
 */
package com.jaltaro.joy2touchgold;

/**
 * Posted by NativeFunctions.moveTo: moves the overlay's mouse cursor to (x, y), in screen units,
 * on the main thread.
 */
public class MoveToTask implements Runnable {

    private final NativeFunctions injector;
    private final float x;
    private final float y;

    public MoveToTask(NativeFunctions injector, float x, float y) {
        this.injector = injector;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        // Reached through the static NativeFunctions.joyService, so that service's touchControl
        // must already be set.
        NativeFunctions.joyService.touchControl.mouseCursor.moveTo(x, y);
    }
}
