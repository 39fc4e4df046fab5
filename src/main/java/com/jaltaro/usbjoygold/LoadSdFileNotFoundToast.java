/*
 * Shows a long toast naming the file that could not be loaded from the SD card because it was not
 * found.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class LoadSdFileNotFoundToast implements Runnable {
    private final Context context;
    private final String fileName;

    LoadSdFileNotFoundToast(Context c, String n) {
        this.context = c;
        this.fileName = n;
    }

    public void run() {
        Toast.makeText(this.context, "Load from SDCard failed - File " + this.fileName + " not found!", 1).show();
    }
}
