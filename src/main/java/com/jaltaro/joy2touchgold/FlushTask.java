/*
 * Only lifts touches; unlike ResetTask, it leaves the mouse touch and the D-pad state as they are.
 */
package com.jaltaro.joy2touchgold;

/**
 * Posted by NativeFunctions.flushTouches: lifts every touch on the main thread, between two
 * ticks of the worker.
 */
public class FlushTask implements Runnable {

    private final NativeFunctions injector;

    public FlushTask(NativeFunctions injector) {
        this.injector = injector;
    }

    @Override
    public void run() {
        // Takes the same lock as ResetTask and TouchOverlay.stop, so their lifts never run at the
        // same time.
        synchronized (injector) {
            injector.releaseAllTouches();
        }
    }
}
