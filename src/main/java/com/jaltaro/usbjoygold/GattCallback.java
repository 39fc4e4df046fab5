/*
 * Receives GATT client events for a BluetoothController. Once connected, it marks the owner
 * connected, refreshes its dialog and starts service discovery. Discovered characteristics are
 * gathered into owner.characteristics, and a list redraw is posted to the UI handler. Values from
 * the chosen notify characteristic, whether read or notified, go to owner.listener.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.List;

class GattCallback extends BluetoothGattCallback
{
    final BluetoothController owner;

    GattCallback(BluetoothController bluetoothcontroller)
    {
        owner = bluetoothcontroller;
    }

    public void onCharacteristicChanged(BluetoothGatt bluetoothgatt, BluetoothGattCharacteristic bluetoothgattcharacteristic)
    {
        if(owner.notifyCharacteristic.getUuid().equals(bluetoothgattcharacteristic.getUuid()))
        {
            byte abyte0[] = bluetoothgattcharacteristic.getValue();
            owner.listener.onDataReceived(abyte0);
        }
    }

    public void onCharacteristicRead(BluetoothGatt bluetoothgatt, BluetoothGattCharacteristic bluetoothgattcharacteristic, int i)
    {
        // Status 0 is BluetoothGatt.GATT_SUCCESS, so failed reads reach no listener.
        if(i == 0 && owner.notifyCharacteristic.getUuid().equals(bluetoothgattcharacteristic.getUuid()))
        {
            byte abyte0[] = bluetoothgattcharacteristic.getValue();
            owner.listener.onDataReceived(abyte0);
        }
    }

    public void onConnectionStateChange(BluetoothGatt bluetoothgatt, int i, int j)
    {
        // 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED. Other states are
        // ignored, and the status argument i is not checked.
        if(j == 2)
        {
            owner.state = BluetoothController.STATE_CONNECTED;
            owner.updateDialog("");
            owner.gatt.discoverServices();
        } else
        if(j == 0)
            owner.listener.onDisconnected();
    }

    public void onReadRemoteRssi(BluetoothGatt bluetoothgatt, int i, int j)
    {
        if(owner.debug)
            Log.i("BTLEService", (new StringBuilder("onReadRemoteRssi: ")).append(j).toString());
    }

    /**
     * Appends to owner.characteristics without clearing it first.
     */
    public void onServicesDiscovered(BluetoothGatt bluetoothgatt, int i)
    {
        if(i == 0)
        {
            List list = bluetoothgatt.getServices();
            for(int j = 0; j < list.size(); j++)
            {
                BluetoothGattService bluetoothgattservice = (BluetoothGattService)list.get(j);
                String s = bluetoothgattservice.getUuid().toString();
                if(owner.debug)
                    Log.i("BTLEService", (new StringBuilder("Service: ")).append(s).toString());
                // Skips services whose UUID starts with 000018
                if(s.substring(0, 6).toLowerCase().compareTo("000018") != 0)
                {
                    try
                    {
                        List list1 = bluetoothgattservice.getCharacteristics();
                        for(int k = 0; k < list1.size(); k++)
                            owner.characteristics.add((BluetoothGattCharacteristic)list1.get(k));
                        // One refresh is posted per kept service, each 500 ms later, so the
                        // adapter redraw runs on uiHandler's thread rather than this callback's
                        // thread.
                        owner.uiHandler.postDelayed(new RefreshRunnable(this), 500L);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }
}
