/*
 * Callbacks a BluetoothController reports to. Handshake completion, device selection, data and
 * disconnects come from the click listeners, GattCallback and ServerCallback.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;

public interface ServiceListener
{
    public abstract void onHandshakeComplete(BluetoothDevice device);

    public abstract void onDeviceSelected(BluetoothDevice device);

    public abstract void onConnected(BluetoothDevice device);

    public abstract void onDataReceived(byte data[]);

    public abstract void onDeviceFound(BluetoothDevice device);

    public abstract void onDisconnected();

    public abstract void onDiscoveryFinished();
}
