/*
 * Runs the GATT server side for a BluetoothController. A connecting device is remembered as
 * serverDevice. While one is remembered, writes to CHARACTERISTIC_UUID are held back until the
 * handshake string arrives, and after that they go to the listener as data. A disconnect restarts
 * advertising and returns the owner to STATE_ADVERTISING.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.util.Log;

class ServerCallback extends BluetoothGattServerCallback
{
    final BluetoothController owner;

    ServerCallback(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void onCharacteristicWriteRequest(BluetoothDevice bluetoothdevice, int i, BluetoothGattCharacteristic bluetoothgattcharacteristic, boolean flag, boolean flag1, 
            int j, byte abyte0[])
    {
        super.onCharacteristicWriteRequest(bluetoothdevice, i, bluetoothgattcharacteristic, flag, flag1, j, abyte0);
        // flag1 is responseNeeded. The reply uses status 0 (GATT_SUCCESS) and offset 0, echoes the
        // written bytes, and is sent before the UUID is checked.
        if(flag1)
            owner.gattServer.sendResponse(bluetoothdevice, i, 0, 0, abyte0);
        if(BluetoothController.CHARACTERISTIC_UUID.equals(bluetoothgattcharacteristic.getUuid()) && owner.serverDevice != null)
        {
            // Until the handshake sets STATE_CONNECTED, any payload other than the handshake
            // string is discarded.
            if(owner.state != BluetoothController.STATE_CONNECTED)
            {
                // Handshake: the client announces itself before data flows
                if((new String(abyte0)).compareTo("fully_connected") == 0)
                {
                    // compareTo returns 0 only for equal strings, so the same text with a trailing
                    // newline is ignored. Advertising stops once a client completes the handshake.
                    owner.stopAdvertising();
                    owner.state = BluetoothController.STATE_CONNECTED;
                    owner.listener.onHandshakeComplete(owner.serverDevice);
                }
            } else
            {
                owner.listener.onDataReceived(abyte0);
            }
        }
    }

    public void onConnectionStateChange(BluetoothDevice bluetoothdevice, int i, int j)
    {
        super.onConnectionStateChange(bluetoothdevice, i, j);
        // 2 and 0 are BluetoothProfile.STATE_CONNECTED and STATE_DISCONNECTED. A newer connection
        // overwrites serverDevice.
        if(j == 2)
        {
            if(owner.debug)
                Log.i("BTLEService", (new StringBuilder("BluetoothDevice Registered: ")).append(bluetoothdevice).toString());
            owner.serverDevice = bluetoothdevice;
        } else
        if(j == 0)
        {
            if(owner.debug)
                Log.i("BTLEService", (new StringBuilder("BluetoothDevice DISCONNECTED: ")).append(bluetoothdevice).toString());
            // Advertising restarts so a new client can find the server. STATE_ADVERTISING means
            // waiting again for the handshake.
            owner.stopAdvertising();
            owner.startAdvertising();
            owner.serverDevice = null;
            owner.state = BluetoothController.STATE_ADVERTISING;
            owner.listener.onDisconnected();
        }
    }
}
