package com.jaltaro.usbjoygold;

class ShowPairingTask implements Runnable {
    final BluetoothService bluetoothService;
    private final String name;

    ShowPairingTask(BluetoothService service, String string) {
        bluetoothService = service;
        name = string;
    }

    @Override
    public void run() {
        // name is inserted as given; a null name prints as "null".
        bluetoothService.dialog.setTitle("Pairing " + name + " ...");
    }
}
