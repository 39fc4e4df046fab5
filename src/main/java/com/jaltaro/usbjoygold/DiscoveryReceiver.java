/*
 * Routes the three broadcasts that BluetoothService registers for. Found devices go into the
 * service's list and callback, the end of discovery goes to onDiscoveryFinished, and a completed
 * bond leads to connect with flag true.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DiscoveryReceiver extends BroadcastReceiver
{
    final BluetoothService service;

    DiscoveryReceiver(BluetoothService bluetoothservice)
    {
        service = bluetoothservice;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(BluetoothDevice.ACTION_FOUND.equals(action))
        {
            BluetoothDevice bluetoothdevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            // contains relies on BluetoothDevice.equals, which compares addresses, so a device
            // reported again or already seeded as bonded is not listed twice. The adapter refresh
            // and the callback still run for every report.
            if(!service.devices.contains(bluetoothdevice))
                service.devices.add(bluetoothdevice);
            // A receiver registered without a handler runs on the main thread, so the list adapter
            // can be notified directly.
            service.deviceAdapter.notifyDataSetChanged();
            service.callback.onDeviceFound(bluetoothdevice);
        } else
        if("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action))
        {
            service.onDiscoveryFinished();
        } else
        if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
        {
            BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            switch(device.getBondState())
            {
            // Any device that reaches BOND_BONDED triggers a secure connect, not only one chosen
            // here. Other bond states, including a failed bond, leave the service state unchanged.
            case BluetoothDevice.BOND_BONDED:
                // Bonded: continue with the connection
                service.connect(device, true);
                break;

            default:
                break;
            }
        }
    }
}
