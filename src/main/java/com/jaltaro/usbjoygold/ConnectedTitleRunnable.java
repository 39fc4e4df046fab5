package com.jaltaro.usbjoygold;

class ConnectedTitleRunnable implements Runnable
{
    final BluetoothService service;

    ConnectedTitleRunnable(BluetoothService bluetoothservice)
    {
        service = bluetoothservice;
    }

    /**
     * Posted when the state reaches 6. If dialog is still null, nothing changes.
     */
    public void run()
    {
        if(service.dialog != null)
            service.dialog.setTitle("Connected");
    }
}
