package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Delays PrefsManager.deleteFile for the captured entry until run is called.
 */
class DeleteFileRunnable implements Runnable {
    private final Context context;
    private final JoystickConnection fileEntry;

    DeleteFileRunnable(Context c, JoystickConnection entry) {
        this.context = c;
        this.fileEntry = entry;
    }

    public void run() {
        PrefsManager.deleteFile(this.context, this.fileEntry);
    }
}
