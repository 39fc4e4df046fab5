/*
 * Closes BluetoothController's device dialog from a posted task, reading the field when the task
 * runs, so a dialog set or cleared after posting is what it sees.
 */
package com.jaltaro.usbjoygold;

/**
 * Posted when the GATT client link is up. It closes the device dialog; a null dialog is skipped.
 */
class DialogDismissRunnable implements Runnable
{
    final BluetoothController owner;

    DialogDismissRunnable(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void run()
    {
        if(owner.deviceDialog != null)
            owner.deviceDialog.dismiss();
    }
}
