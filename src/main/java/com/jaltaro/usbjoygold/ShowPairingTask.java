/*
 * Retitles the existing picker dialog to show the name of the device being paired. The dialog must
 * already exist.
 */
package com.jaltaro.usbjoygold;

class ShowPairingTask implements Runnable {
    final BluetoothService bluetoothService;
    private final String name;

    ShowPairingTask(BluetoothService service, String name) {
        bluetoothService = service;
        this.name = name;
    }

    @Override
    public void run() {
        bluetoothService.dialog.setTitle("Pairing " + name + " ...");
    }
}
