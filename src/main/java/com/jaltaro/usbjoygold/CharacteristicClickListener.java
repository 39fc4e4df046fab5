/*
 * Handles a tap in the characteristic list. The tapped characteristic becomes both the one
 * WriteThread writes to and the notify target, notifications are enabled on it, and the handshake
 * string is sent before the listener hears of completion.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.AdapterView;

class CharacteristicClickListener implements AdapterView.OnItemClickListener
{
    final BluetoothController owner;
    private final ServiceListener listener;

    CharacteristicClickListener(BluetoothController bluetoothcontroller, ServiceListener servicelistener)
    {
        owner = bluetoothcontroller;
        listener = servicelistener;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        view.setBackgroundColor(owner.selectedColor);
        if(owner.characteristics.get(i) != null)
        {
            owner.serviceCharacteristic = (BluetoothGattCharacteristic)owner.characteristics.get(i);
            owner.notifyCharacteristic = (BluetoothGattCharacteristic)owner.characteristics.get(i);
            owner.gatt.setCharacteristicNotification(owner.notifyCharacteristic, true);
            owner.sendData("fully_connected".getBytes());
            listener.onHandshakeComplete(owner.connectedDevice);
        }
        // Posted even when the entry was null, so any tap closes the characteristic dialog a
        // second later.
        owner.uiHandler.postDelayed(new DismissRunnable(this), 1000L);
    }
}
