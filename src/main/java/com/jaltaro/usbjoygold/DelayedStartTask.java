/*
 * Posted by DelayedStartThread to start a Bluetooth scan on the service. Any exception is printed
 * and swallowed so it does not escape to the handler's looper.
 */
package com.jaltaro.usbjoygold;

class DelayedStartTask implements Runnable {
    final DelayedStartThread delayedStartThread;

    DelayedStartTask(DelayedStartThread delayedStartThread) {
        this.delayedStartThread = delayedStartThread;
    }

    @Override
    public void run() {
        try {
            delayedStartThread.bluetoothService.startScan();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
