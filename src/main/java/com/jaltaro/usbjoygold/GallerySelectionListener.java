/*
 * Forwards a tap on a gallery entry to JoystickGallery.selectItem with the tapped view and
 * position, which highlights the entry and selects its device.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

import us.feras.ecogallery.EcoGalleryAdapterView;

class GallerySelectionListener implements EcoGalleryAdapterView.OnItemClickListener {
    final JoystickGallery gallery;

    GallerySelectionListener(JoystickGallery gallery) {
        this.gallery = gallery;
    }

    @Override
    public void onItemClick(EcoGalleryAdapterView parent, View view, int position, long id) {
        this.gallery.selectItem(view,position);
    }
}
