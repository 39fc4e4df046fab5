/*
 * Shows a short toast asking the user to wait while data is being saved.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.widget.Toast;

class SavingToast implements Runnable {
    private final Context context;

    SavingToast(Context c) {
        this.context = c;
    }

    public void run() {
        Toast.makeText(this.context, "Saving data, please wait...", 0).show();
    }
}
