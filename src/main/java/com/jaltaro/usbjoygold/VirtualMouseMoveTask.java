/*
 * A polling loop that reads the shared ButtonMapping's axisValues on every tick. The IME steers
 * the mouse by updating that mapping and stops the loop by clearing either flag. Because the loop
 * sleeps with Thread.sleep, whatever runs it stays blocked until one of those flags is cleared or
 * the thread is interrupted.
 */
package com.jaltaro.usbjoygold;

import com.jaltaro.joy2touchgold.NativeFunctions;

/**
 * Virtual mouse (hotkey 236): while the stick is off centre, moves the native mouse by the
 * stick's axis values every TouchMouseMoveTask.TICK ms, until the IME clears virtualMouseMoving
 * or the virtual mouse goes off. NativeMouseMoveTo takes a relative step.
 */
class VirtualMouseMoveTask implements Runnable {
    private final USBJoyIME ime;
    private final ButtonMapping mapping;

    VirtualMouseMoveTask(USBJoyIME ime, ButtonMapping mapping) {
        this.ime = ime;
        this.mapping = mapping;
    }

    @Override
    public void run() {
        // Returns without moving anything if the service or its touch control is not there yet.
        if (ime.usbService == null || ime.usbService.touchControl == null) {
            return;
        }
        NativeFunctions injector = ime.usbService.touchControl.injector;
        while (ime.virtualMouseMoving && ime.virtualMouseOn) {
            // Each axis value is divided by DIVISOR and truncated toward zero, so a small
            // deflection gives a step of 0.
            injector.NativeMouseMoveTo((int) (mapping.axisValues[0] / TouchMouseMoveTask.DIVISOR), (int) (mapping.axisValues[1] / TouchMouseMoveTask.DIVISOR));
            try {
                Thread.sleep(TouchMouseMoveTask.TICK);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
