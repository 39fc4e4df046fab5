/*
 * Sets the BluetoothController's device dialog title to Connected when run, and does nothing if
 * that dialog is null.
 */
package com.jaltaro.usbjoygold;

class TitleRunnable implements Runnable
{
    final BluetoothController owner;

    TitleRunnable(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void run()
    {
        if(owner.deviceDialog != null)
            owner.deviceDialog.setTitle("Connected");
    }
}
