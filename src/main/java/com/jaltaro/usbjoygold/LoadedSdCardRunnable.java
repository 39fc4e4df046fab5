/*
 * Shows a short toast naming the file loaded from the SD card, then applies the captured
 * connection's configuration to the center and refreshes it. All four values are fixed at
 * construction, and run uses them as given.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class LoadedSdCardRunnable implements Runnable {
    private final Context context;
    private final String fileName;
    private final USBJoystickCenter center;
    private final JoystickConnection connection;

    LoadedSdCardRunnable(Context ctx, String n, USBJoystickCenter c, JoystickConnection entry) {
        this.context = ctx;
        this.fileName = n;
        this.center = c;
        this.connection = entry;
    }

    public void run() {
        Toast.makeText(this.context, "Loaded: \"" + this.fileName + "\" from SD Card", 0).show();
        // Exceptions are only logged. A throw in applyConfiguration skips refresh.
        try {
            this.center.applyConfiguration(this.connection);
            this.center.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
