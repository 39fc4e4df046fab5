/*
 * Shows a short toast saying that loading from the SD card failed. No file name is given.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class LoadFailedSdCardToast implements Runnable {
    private final Context context;

    LoadFailedSdCardToast(Context c) {
        this.context = c;
    }

    public void run() {
        Toast.makeText(this.context, "Load failed from SD Card!", 0).show();
    }
}
