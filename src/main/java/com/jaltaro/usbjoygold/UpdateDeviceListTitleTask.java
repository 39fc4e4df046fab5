/*
 * With at least one device in the service's list, sets the picker dialog's title to a selection
 * prompt. With an empty list, dismisses the dialog instead. The dialog must already exist.
 */
package com.jaltaro.usbjoygold;

class UpdateDeviceListTitleTask implements Runnable {
    final BluetoothService bluetoothService;

    UpdateDeviceListTitleTask(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    @Override
    public void run() {
        if (!bluetoothService.devices.isEmpty()) {
            bluetoothService.dialog.setTitle("Select Bluetooth Device:");
        } else {
            bluetoothService.dialog.dismiss();
        }
    }
}
