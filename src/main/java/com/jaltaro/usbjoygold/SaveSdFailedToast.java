/*
 * Shows a long toast saying that saving to the SD card failed. No file name is given.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class SaveSdFailedToast implements Runnable {
    private final Context context;

    SaveSdFailedToast(Context c) {
        this.context = c;
    }

    public void run() {
        Toast.makeText(this.context, "Save to SD Card failed!", 1).show();
    }
}
