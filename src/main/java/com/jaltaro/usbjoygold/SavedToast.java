/*
 * Shows a short toast naming the file that was saved to the SD card.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class SavedToast implements Runnable {
    private final Context context;
    private final String fileName;

    SavedToast(Context c, String n) {
        this.context = c;
        this.fileName = n;
    }

    public void run() {
        Toast.makeText(this.context, "Saved: \"" + this.fileName + "\" to SD Card", 0).show();
    }
}
