/*
 * Feeds classic discovery broadcasts into BluetoothController. Each found device is added to
 * foundDevices once, the picker adapter is refreshed and the listener is told. A
 * discovery-finished broadcast calls finishDiscovery, and every other action falls through
 * untouched.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * DiscoveryReceiver for BluetoothController. While its GATT server runs, discovery broadcasts
 * belong to another scan (the classic picker) and are ignored; bond changes are not acted on.
 */
class LeDiscoveryReceiver extends BroadcastReceiver
{
    final BluetoothController owner;

    LeDiscoveryReceiver(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void onReceive(Context context, Intent intent)
    {
        if(owner.serverRunning)
            return;
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_FOUND.equals(action))
        {
            // The key string is the value of BluetoothDevice.EXTRA_DEVICE.
            BluetoothDevice bluetoothdevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // The contains check keeps a device reported twice in one scan to a single entry,
            // while the adapter and the listener are still told about every report.
            if(!owner.foundDevices.contains(bluetoothdevice))
                owner.foundDevices.add(bluetoothdevice);
            owner.deviceAdapter.notifyDataSetChanged();
            owner.listener.onDeviceFound(bluetoothdevice);
        } else
        if("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action))
        {
            owner.finishDiscovery();
        }
    }
}
