package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Delays PrefsManager.saveProfilePrefs for the captured entry until run is called.
 */
class SaveProfileRunnable implements Runnable {
    private final Context context;
    private final JoystickConnection fileEntry;

    SaveProfileRunnable(Context c, JoystickConnection entry) {
        this.context = c;
        this.fileEntry = entry;
    }

    public void run() {
        PrefsManager.saveProfilePrefs(this.context, this.fileEntry);
    }
}
