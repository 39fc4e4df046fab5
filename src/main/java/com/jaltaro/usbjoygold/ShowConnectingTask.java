/*
 * Retitles the existing picker dialog to show the name of the device being connected. The dialog
 * must already exist.
 */
package com.jaltaro.usbjoygold;

class ShowConnectingTask implements Runnable {
    final BluetoothService bluetoothService;
    private final String name;

    ShowConnectingTask(BluetoothService service, String name) {
        bluetoothService = service;
        this.name = name;
    }

    @Override
    public void run() {
        bluetoothService.dialog.setTitle("Connecting " + name + " ...");
    }
}
