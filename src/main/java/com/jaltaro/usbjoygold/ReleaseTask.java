package com.jaltaro.usbjoygold;

import com.jaltaro.joy2touchgold.NativeFunctions;

/**
 * Virtual mouse (hotkey 236): while the stick is off centre, moves the native mouse by the
 * stick's axis values every PressTask.TICK ms, until the IME clears releasePending or the virtual
 * mouse goes off. NativeMouseMoveTo takes a relative step.
 */
class ReleaseTask implements Runnable {
    private final USBJoyIME ime;
    private final ButtonMapping mapping;

    ReleaseTask(USBJoyIME ime, ButtonMapping mapping) {
        this.ime = ime;
        this.mapping = mapping;
    }

    @Override
    public void run() {
        if (ime.usbService == null || ime.usbService.touchControl == null) {
            return;
        }
        NativeFunctions injector = ime.usbService.touchControl.injector;
        while (ime.releasePending && ime.virtualMouseOn) {
            injector.NativeMouseMoveTo((int) (mapping.axisValues[0] / PressTask.DIVISOR), (int) (mapping.axisValues[1] / PressTask.DIVISOR));
            try {
                Thread.sleep(PressTask.TICK);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
