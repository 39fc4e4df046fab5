/*
 * Handles a tap in the BLE device list. It marks the row, stops any discovery still running, then
 * tells the listener and asks the owner to connect to the tapped device.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class LeDeviceClickListener implements AdapterView.OnItemClickListener
{
    final BluetoothController owner;
    private final ServiceListener listener;

    LeDeviceClickListener(BluetoothController bluetoothcontroller, ServiceListener servicelistener)
    {
        owner = bluetoothcontroller;
        listener = servicelistener;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        view.setBackgroundColor(owner.selectedColor);
        // Discovery is stopped first, because it competes with connecting for the radio.
        if(owner.bluetoothAdapter != null && owner.bluetoothAdapter.isDiscovering())
            owner.bluetoothAdapter.cancelDiscovery();
        if(owner.foundDevices.get(i) != null)
        {
            listener.onDeviceSelected((BluetoothDevice)owner.foundDevices.get(i));
            owner.connect((BluetoothDevice)owner.foundDevices.get(i));
        }
    }
}
