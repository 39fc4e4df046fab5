/*
 * Defers a profile export: every call to run passes the same captured connection and file name to
 * PrefsManager.exportProfileToFile, so posting the instance twice calls the export twice.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Wraps PrefsManager.exportProfileToFile so it can be posted and run later. The context, entry and name are
 * fixed when the object is built.
 */
class ExportProfileRunnable implements Runnable {
    private final Context context;
    private final JoystickConnection connection;
    private final String fileName;

    ExportProfileRunnable(Context c, JoystickConnection entry, String n) {
        this.context = c;
        this.connection = entry;
        this.fileName = n;
    }

    public void run() {
        PrefsManager.exportProfileToFile(this.context, this.connection, this.fileName);
    }
}
