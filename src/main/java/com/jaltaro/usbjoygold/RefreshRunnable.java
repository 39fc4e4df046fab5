/*
 * Redraws the characteristic list of the owner's BluetoothController after GattCallback has
 * appended to it.
 */
package com.jaltaro.usbjoygold;

class RefreshRunnable implements Runnable
{
    final GattCallback owner;

    RefreshRunnable(GattCallback gattcallback)
    {
        owner = gattcallback;
    }

    public void run()
    {
        owner.owner.characteristicAdapter.notifyDataSetChanged();
    }
}
