/*
 * Sends one byte array on its own thread, choosing by owner.serverRunning: as a client it writes
 * the value to the remote characteristic, and as a server it notifies the remembered device.
 */
package com.jaltaro.usbjoygold;

class WriteThread extends Thread
{
    final BluetoothController owner;
    private final byte data[];

    WriteThread(BluetoothController bluetoothcontroller, byte[] data)
    {
        owner = bluetoothcontroller;
        this.data = data;
    }

    public void run()
    {
        if(!owner.serverRunning)
        {
            // Client mode: write to the remote characteristic
            if(owner.gatt != null && owner.serviceCharacteristic != null)
            {
                try
                {
                    owner.serviceCharacteristic.setValue(data);
                    // writeCharacteristic only queues the write, and it returns false while
                    // another GATT operation is still pending.
                    owner.gatt.writeCharacteristic(owner.serviceCharacteristic);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        } else
        if(owner.serverDevice != null && owner.serviceCharacteristic != null)
        {
            // Server mode: notify the connected device
            try
            {
                owner.serviceCharacteristic.setValue(data);
                // false asks for a notification rather than an indication, so the remote device
                // does not confirm receipt.
                owner.gattServer.notifyCharacteristicChanged(owner.serverDevice, owner.serviceCharacteristic, false);
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
    }
}
