/*
 * Clears the gallery's selection at each touch-down while one exists and tells the joystick
 * center. Returning false leaves the event unconsumed, so the gallery's own touch handling still
 * runs and a tap can then select a new entry.
 */
package com.jaltaro.usbjoygold;

import android.view.MotionEvent;
import android.view.View;

class GalleryTouchListener implements View.OnTouchListener {
    final JoystickGallery gallery;
    private final USBJoystickCenter center;

    GalleryTouchListener(JoystickGallery gallery, USBJoystickCenter center) {
        this.gallery = gallery;
        this.center = center;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any new touch drops the current selection before the gesture continues.
        if(event.getAction() == MotionEvent.ACTION_DOWN && gallery.selectedItem!=null) {
            gallery.clearSelection();
            center.onGalleryTouched();
        }
        return false;
    }
}
