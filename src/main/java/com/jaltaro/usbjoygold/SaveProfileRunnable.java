/*
 * Captures a context and a connection when built, so that a profile save can be posted or handed
 * to another thread and run later with exactly those two.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Delays PrefsManager.saveProfilePrefs for the captured entry until run is called.
 */
class SaveProfileRunnable implements Runnable {
    private final Context context;
    private final JoystickConnection connection;

    SaveProfileRunnable(Context c, JoystickConnection entry) {
        this.context = c;
        this.connection = entry;
    }

    public void run() {
        PrefsManager.saveProfilePrefs(this.context, this.connection);
    }
}
