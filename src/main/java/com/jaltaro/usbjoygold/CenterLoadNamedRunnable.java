package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Like CenterLoadRunnable, but it also passes a file name to PrefsManager.loadNamedProfile. All
 * four values are fixed when the object is built.
 */
class CenterLoadNamedRunnable implements Runnable {
    private final USBJoystickCenter center;
    private final Context context;
    private final JoystickConnection connection;
    private final String fileName;

    CenterLoadNamedRunnable(USBJoystickCenter c, Context ctx, JoystickConnection entry, String n) {
        this.center = c;
        this.context = ctx;
        this.connection = entry;
        this.fileName = n;
    }

    public void run() {
        PrefsManager.loadNamedProfile(this.center, this.context, this.connection, this.fileName);
    }
}
