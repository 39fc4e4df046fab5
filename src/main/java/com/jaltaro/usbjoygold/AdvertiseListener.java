/*
 * Receives the outcome of starting BLE advertising for a BluetoothController, whose reference it
 * keeps; neither the success nor the failure code changes any state.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

class AdvertiseListener extends AdvertiseCallback
{
    final BluetoothController owner;

    AdvertiseListener(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void onStartFailure(int i)
    {
    }

    public void onStartSuccess(AdvertiseSettings advertisesettings)
    {
    }
}
