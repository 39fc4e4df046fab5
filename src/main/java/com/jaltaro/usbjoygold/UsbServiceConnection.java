/*
 * Binds the IME and USBJoyService to each other once Android connects them. On connect the binder
 * is cast to the service's LocalBinder, so this works only for an in-process binding. On
 * disconnect both links are dropped, the service's side first.
 */
package com.jaltaro.usbjoygold;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The IME's binding to USBJoyService: it sets the IME's usbService and gives the service its IME,
 * which then receives the controllers' events.
 */
class UsbServiceConnection implements ServiceConnection {
    private final USBJoyIME ime;

    UsbServiceConnection(USBJoyIME ime) {
        this.ime = ime;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ime.usbService = ((USBJoyService.LocalBinder) binder).getService();
        ime.usbService.ime = ime;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // This guards against a disconnect that arrives when no connect ever set usbService.
        if (ime.usbService != null) {
            ime.usbService.ime = null;
        }
        ime.usbService = null;
    }
}
