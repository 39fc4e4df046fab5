package com.jaltaro.usbjoygold;

class DelayedStartThread extends Thread {
    final BluetoothService bluetoothService;

    DelayedStartThread(BluetoothService bluetoothService) {
        super();
        this.bluetoothService = bluetoothService;
    }

    /**
     * Only posts the task; startScan runs 700 ms later on the handler's thread, not on this
     * one.
     */
    @Override
    public void run() {
        bluetoothService.handler.postDelayed(new DelayedStartTask(this), 700);
    }
}
