/*
 * Schedules a discovery restart. The thread's only work is to post a 700 ms delayed task to the
 * controller's uiHandler, so the thread ends at once and the restart runs later on the handler's
 * thread.
 */
package com.jaltaro.usbjoygold;

/**
 * Restarts a cancelled discovery for BluetoothController, as DelayedStartThread does for
 * BluetoothService: startDiscovery runs 700 ms later on uiHandler's thread, not on this one.
 */
class DiscoveryRestartThread extends Thread {
    final BluetoothController owner;

    DiscoveryRestartThread(BluetoothController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        // The delay counts from when this thread runs, not from when it was created.
        owner.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Exceptions are printed and swallowed, so they never reach the looper.
                try {
                    owner.startDiscovery();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 700);
    }
}
