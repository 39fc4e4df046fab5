/*
 * Forwards a tap on a profile tile to FileGallery.onItemClick with the view and position; that
 * method ignores placeholder tiles.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

import us.feras.ecogallery.EcoGalleryAdapterView;

class FileGalleryItemListener implements EcoGalleryAdapterView.OnItemClickListener {
	
	final FileGallery gallery;
	
	FileGalleryItemListener(FileGallery gallery) {
		this.gallery = gallery;
	}
	
	@Override
	public void onItemClick(EcoGalleryAdapterView parent, View view, int position, long id) {
		this.gallery.onItemClick(view, position);
	}
}
