/*
 * Shows a short toast reporting that loading from the SD card failed. No file name is included.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class LoadFailedToast implements Runnable {
    private final Context context;

    LoadFailedToast(Context c) {
        this.context = c;
    }

    public void run() {
        Toast.makeText(this.context, "Load failed from SD Card!", 0).show();
    }
}
