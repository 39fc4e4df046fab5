/*
 * Shows a long toast saying the save to the SD card failed because the data directory is missing.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class SaveDirMissingToast implements Runnable {
    private final Context context;

    SaveDirMissingToast(Context c) {
        this.context = c;
    }

    public void run() {
        Toast.makeText(this.context, "Save to SDCard failed - Directory USBJoyGoldData not found!", 1).show();
    }
}
