/*
 * Stops any running discovery on the owner's adapter when the dialog it is attached to is
 * cancelled, for example with the back key.
 */
package com.jaltaro.usbjoygold;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener
{
    final BluetoothController owner;

    DialogCancelListener(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void onCancel(DialogInterface dialoginterface)
    {
        owner.bluetoothAdapter.cancelDiscovery();
    }
}
