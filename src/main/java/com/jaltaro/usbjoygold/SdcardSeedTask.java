/*
 * Wraps data-folder seeding in a Runnable so it can run later, on any thread, with the captured
 * context.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;

/**
 * Runs PrefsManager.seedDataFolder for the captured context when run is called.
 */
class SdcardSeedTask implements Runnable {
    private final Context context;

    SdcardSeedTask(Context c) {
        this.context = c;
    }

    public void run() {
        PrefsManager.seedDataFolder(this.context);
    }
}
