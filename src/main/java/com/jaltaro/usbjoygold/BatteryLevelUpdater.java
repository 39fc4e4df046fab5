/*
 * Maps a battery percentage to one of six battery images and sets it on the gallery's selected
 * item. JoystickGallery.updateBatteryLevel posts it to a Handler, so the image changes later on
 * that handler's looper. The selected item is read when run executes, not when the task is
 * created.
 */
package com.jaltaro.usbjoygold;

class BatteryLevelUpdater implements Runnable {
    final JoystickGallery gallery;
    private final int level;

    BatteryLevelUpdater(JoystickGallery gallery, int level){
        this.gallery = gallery;
        this.level=level;
    }

    @Override
    public void run(){
        // If no item is selected, selectedItem is null, and the catch swallows the exception,
        // leaving the icon unchanged.
        try {
            // Thresholds are strict: 91–100 gives level 5, 71–90 level 4, 51–70 level 3, 31–50
            // level 2, 2–30 level 1, and 1 or less level 0; for example 70 gives level 3.
            if (level > 90) {
                gallery.selectedItem.batteryIcon.setImageResource(R.drawable.battery_level_5);
            } else if (level > 70) {
                gallery.selectedItem.batteryIcon.setImageResource(R.drawable.battery_level_4);
            } else if (level > 50) {
                gallery.selectedItem.batteryIcon.setImageResource(R.drawable.battery_level_3);
            } else if (level > 30) {
                gallery.selectedItem.batteryIcon.setImageResource(R.drawable.battery_level_2);
            } else if (level > 1) {
                gallery.selectedItem.batteryIcon.setImageResource(R.drawable.battery_level_1);
            } else {
                gallery.selectedItem.batteryIcon.setImageResource(R.drawable.battery_level_0);
            }
        }catch(Exception e){

        }
    }
}
