package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;

/**
 * Events from BluetoothService and its threads. onDeviceSelected arrives before the connect
 * attempt starts.
 */
public interface BluetoothCallback
{
    void onConnectionFailed();

    void onConnectionLost();

    void onDataReceived(byte[] b);

    void onDeviceConnected(BluetoothDevice btDevice);

    void onDeviceSelected(BluetoothDevice btDevice);

    void onDevicePaired(BluetoothDevice btDevice);

    void onDeviceDiscovered(BluetoothDevice device);
}
