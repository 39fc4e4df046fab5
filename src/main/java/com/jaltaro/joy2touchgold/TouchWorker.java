/*
 * Runs processTouches over and over, pausing between ticks, until the injector's running flag
 * clears or the thread is interrupted.
 */
package com.jaltaro.joy2touchgold;

/**
 * The touch output loop started by NativeFunctions.startWorker: one processTouches tick every
 * TICK_MS milliseconds while running is set.
 */
public class TouchWorker implements Runnable {

    static final long TICK_MS = 10;

    private final NativeFunctions injector;

    public TouchWorker(NativeFunctions injector) {
        this.injector = injector;
    }

    @Override
    public void run() {
        // running is checked once per loop, so a stop takes effect after the tick in progress and
        // its sleep.
        while (injector.running) {
            // A failing tick is dropped; the next one starts afresh.
            try {
                injector.processTouches();
            } catch (Exception e) { }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the loop at once, whatever running says.
                return;
            }
        }
    }
}
