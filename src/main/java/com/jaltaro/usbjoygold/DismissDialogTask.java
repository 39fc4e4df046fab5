/*
 * Dismisses the service's picker dialog, which must already exist when this runs.
 */
package com.jaltaro.usbjoygold;

class DismissDialogTask implements Runnable {
    final BluetoothService bluetoothService;

    DismissDialogTask(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    @Override
    public void run() {
        bluetoothService.dialog.dismiss();
    }
}
