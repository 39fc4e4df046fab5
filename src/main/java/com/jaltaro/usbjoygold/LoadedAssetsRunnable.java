/*
 * Shows a short toast naming the file loaded from assets, then applies the captured connection's
 * configuration to the center and refreshes it. The context, file name, center and connection are
 * all fixed when the object is built, and run passes them on unchanged.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class LoadedAssetsRunnable implements Runnable {
    private final Context context;
    private final String fileName;
    private final USBJoystickCenter center;
    private final JoystickConnection connection;

    LoadedAssetsRunnable(Context ctx, String n, USBJoystickCenter c, JoystickConnection entry) {
        this.context = ctx;
        this.fileName = n;
        this.center = c;
        this.connection = entry;
    }

    public void run() {
        Toast.makeText(this.context, "Loaded: \"" + this.fileName + "\" from Assets.", 0).show();
        // Any exception is only logged. If applyConfiguration throws, refresh is skipped.
        try {
            this.center.applyConfiguration(this.connection);
            this.center.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
