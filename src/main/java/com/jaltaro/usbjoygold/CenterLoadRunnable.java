package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Delays PrefsManager.loadDefaultProfile. The center, context and entry are captured when the object
 * is built and passed on unchanged.
 */
class CenterLoadRunnable implements Runnable {
    private final USBJoystickCenter center;
    private final Context context;
    private final JoystickConnection connection;

    CenterLoadRunnable(USBJoystickCenter c, Context ctx, JoystickConnection entry) {
        this.center = c;
        this.context = ctx;
        this.connection = entry;
    }

    public void run() {
        PrefsManager.loadDefaultProfile(this.center, this.context, this.connection);
    }
}
