/*
 * Closes the BluetoothController's characteristic dialog, reached through the click listener's
 * owner, a second after a characteristic tap.
 */
package com.jaltaro.usbjoygold;

class DismissRunnable implements Runnable
{
    final CharacteristicClickListener owner;

    DismissRunnable(CharacteristicClickListener characteristicclicklistener)
    {
        owner = characteristicclicklistener;
    }

    public void run()
    {
        owner.owner.characteristicDialog.dismiss();
    }
}
