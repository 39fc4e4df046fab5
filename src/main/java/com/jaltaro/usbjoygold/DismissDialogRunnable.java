/*
 * Dismisses the service's dialog when run on the main looper, and does nothing while that dialog
 * is still null.
 */
package com.jaltaro.usbjoygold;

class DismissDialogRunnable implements Runnable
{
    final BluetoothService service;

    DismissDialogRunnable(BluetoothService bluetoothservice)
    {
        service = bluetoothservice;
    }

    public void run()
    {
        if(service.dialog != null)
            service.dialog.dismiss();
    }
}
