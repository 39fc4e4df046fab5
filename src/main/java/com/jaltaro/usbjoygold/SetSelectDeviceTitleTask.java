/*
 * Sets the picker dialog's title to the device-selection prompt, doing nothing while no dialog has
 * been created.
 */
package com.jaltaro.usbjoygold;

class SetSelectDeviceTitleTask implements Runnable {
    final BluetoothService bluetoothService;

    SetSelectDeviceTitleTask(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    @Override
    public void run() {
        if (bluetoothService.dialog != null) {
            bluetoothService.dialog.setTitle("Select Device:");
        }
    }
}
