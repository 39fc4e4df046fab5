/*
 * Holds the label, views and device of one gallery entry. JoystickAdapter.getView fills the view
 * fields, so they stay null until the entry is drawn, and optional buttons stay null for entries
 * without them.
 */
package com.jaltaro.usbjoygold;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

class GalleryItem {
    String label;
    TextView textView;
    TextView titleView;

    ImageView pairButton;
    ImageView extensionButton;
    ImageView deleteButton;
    ImageView batteryIcon;
    FrameLayout container;
    int backgroundRes;
    boolean enabled;
    JoystickConnection device;
    final JoystickGallery gallery;

    GalleryItem(JoystickGallery gallery) {
        this.gallery = gallery;
        this.enabled = false;
    }
}
