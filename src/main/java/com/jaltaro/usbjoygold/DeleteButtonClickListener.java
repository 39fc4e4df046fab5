/*
 * Click handler for an entry's delete button; it passes the position and connection captured when
 * JoystickAdapter.getView built the entry to the center's removeDevice.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

class DeleteButtonClickListener implements View.OnClickListener {
    final JoystickAdapter adapter;
    private final int position;
    private final JoystickConnection device;

    DeleteButtonClickListener(JoystickAdapter adapter, int position, JoystickConnection device) {
        this.adapter = adapter;
        this.position = position;
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        this.adapter.gallery.joystickCenter.removeDevice(this.position,this.device);
    }
}
