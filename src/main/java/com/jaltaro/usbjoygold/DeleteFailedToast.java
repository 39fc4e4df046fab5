/*
 * Shows a long toast saying the named file could not be deleted because it was not found.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class DeleteFailedToast implements Runnable {
    private final Context context;
    private final String fileName;

    DeleteFailedToast(Context c, String n) {
        this.context = c;
        this.fileName = n;
    }

    public void run() {
        Toast.makeText(this.context, "Delete failed - File " + this.fileName + " not found!", 1).show();
    }
}
