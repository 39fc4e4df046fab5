/*
 * Uses the owner's adapter and both dialogs directly, so they must exist before this runs, and it
 * must run on a looper thread, since it shows a dialog.
 */
package com.jaltaro.usbjoygold;

/**
 * Runs one second after the GATT client link is up: it stops a discovery still running and shows
 * the characteristic dialog, whose row click completes the handshake. The dialog takes the device
 * dialog's overlay window type, since the context may be a service.
 */
class ShowCharacteristicsRunnable implements Runnable
{
    final BluetoothController owner;

    ShowCharacteristicsRunnable(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void run()
    {
        if(owner.bluetoothAdapter.isDiscovering())
            owner.bluetoothAdapter.cancelDiscovery();
        // Copying the type keeps both dialogs in the same window layer.
        owner.characteristicDialog.getWindow().setType(owner.deviceDialog.getWindow().getAttributes().type);
        owner.characteristicDialog.show();
    }
}
