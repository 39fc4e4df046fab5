/*
 * Cancels discovery on the owner's adapter when its dialog is cancelled, line for line the same as
 * DialogCancelListener.
 */
package com.jaltaro.usbjoygold;

import android.content.DialogInterface;

class DiscoveryCancelListener implements DialogInterface.OnCancelListener
{
    final BluetoothController owner;

    DiscoveryCancelListener(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void onCancel(DialogInterface dialoginterface)
    {
        owner.bluetoothAdapter.cancelDiscovery();
    }
}
