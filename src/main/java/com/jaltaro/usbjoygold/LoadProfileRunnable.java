/*
 * Defers a profile load: each call to run passes the context and connection captured at
 * construction to PrefsManager.loadProfilePrefs, so the instance can be posted to a handler.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Delays PrefsManager.loadProfilePrefs for the captured entry until run is called.
 */
class LoadProfileRunnable implements Runnable {
    private final Context context;
    private final JoystickConnection connection;

    LoadProfileRunnable(Context c, JoystickConnection entry) {
        this.context = c;
        this.connection = entry;
    }

    public void run() {
        PrefsManager.loadProfilePrefs(this.context, this.connection);
    }
}
