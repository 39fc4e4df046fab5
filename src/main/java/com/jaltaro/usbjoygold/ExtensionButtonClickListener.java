/*
 * Click handler for the extension button JoystickAdapter adds for some devices; it sends the
 * device's init command and drops any exception the send throws.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

class ExtensionButtonClickListener implements View.OnClickListener {
    private final JoystickConnection device;
    final JoystickAdapter adapter;

    ExtensionButtonClickListener(JoystickAdapter adapter, JoystickConnection device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        try {
            this.device.sendInitCommand();
        } catch (Exception e) {

        }
    }
}
