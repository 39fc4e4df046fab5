/*
 * Carries one mapped input into NativeFunctions.handleInput from a posted Runnable, with the
 * mapping's press state and axes frozen when the task is built.
 */
package com.jaltaro.joy2touchgold;

import com.jaltaro.usbjoygold.ButtonMapping;

/**
 * Posted by NativeFunctions.postInput: maps one input on the main thread. The press state and
 * axes are taken when the task is made, because the mapping may change again before it runs.
 */
public class InputTask implements Runnable {

    private final NativeFunctions injector;
    private final ButtonMapping mapping;
    private final boolean pressed;
    private final int[] axisValues;

    public InputTask(NativeFunctions injector, ButtonMapping mapping) {
        this.injector = injector;
        this.mapping = mapping;
        this.pressed = mapping.pressed;
        // Copied, so later in-place writes to the mapping's array do not reach this task.
        this.axisValues = mapping.axisValues.clone();
    }

    @Override
    public void run() {
        // Writes the frozen values back into the shared mapping just before handleInput, so it
        // sees this input's values.
        mapping.pressed = pressed;
        mapping.axisValues = axisValues;
        injector.handleInput(mapping);
    }
}
