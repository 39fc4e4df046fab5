/*
 * Runs from a posted Runnable and holds the injector's lock for all three steps, so no other
 * holder of that lock sees a half-done reset.
 */
package com.jaltaro.joy2touchgold;

/**
 * Posted by NativeFunctions.resetState: lifts every touch and the mouse touch and forgets the
 * D-pad state, so the next input starts from nothing.
 */
public class ResetTask implements Runnable {

    private final NativeFunctions injector;

    public ResetTask(NativeFunctions injector) {
        this.injector = injector;
    }

    @Override
    public void run() {
        synchronized (injector) {
            injector.releaseAllTouches();
            // disableTouchscreen runs only while the mouse touch is down.
            if (injector.touchDown) {
                injector.disableTouchscreen();
            }
            // A new zeroed pair, so the stored D-pad axes read as centred (0, 0).
            injector.lastDpadAxes = new int[2];
        }
    }
}
