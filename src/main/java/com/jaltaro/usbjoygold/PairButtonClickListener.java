/*
 * Click handler for the pair button; it asks the joystick center to pair the device captured when
 * JoystickAdapter built the entry.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

class PairButtonClickListener implements View.OnClickListener {
    private final JoystickConnection device;
    final JoystickAdapter adapter;

    PairButtonClickListener(JoystickAdapter adapter, JoystickConnection device) {
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        this.adapter.gallery.joystickCenter.pairDevice(this.device);
    }
}
