/*
 * Puts the picker dialog into its scanning state. A dialog already on screen is dismissed first,
 * then retitled and shown again.
 */
package com.jaltaro.usbjoygold;

class ShowScanningTask implements Runnable {
    final BluetoothService bluetoothService;

    ShowScanningTask(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    @Override
    public void run() {
        if (bluetoothService.dialog.isShowing()) {
            bluetoothService.dialog.dismiss();
        }
        bluetoothService.dialog.setTitle("Bluetooth is scanning...");
        bluetoothService.dialog.show();
    }
}
