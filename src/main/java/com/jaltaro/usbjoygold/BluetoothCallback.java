/*
 * Callbacks through which the Bluetooth code reports discovery, device choice, bonding, connection
 * results and received bytes to its user.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;

public interface BluetoothCallback
{
    void onConnectionFailed();

    void onDiscoveryFinished();

    void onDataReceived(byte[] data);

    void onDeviceFound(BluetoothDevice btDevice);

    void onDeviceSelected(BluetoothDevice btDevice);

    void onDeviceConnected(BluetoothDevice btDevice);

    void onBondingStarted(BluetoothDevice device);
}
