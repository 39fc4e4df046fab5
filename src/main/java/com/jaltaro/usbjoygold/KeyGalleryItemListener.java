/*
 * Passes the position of each tapped gallery item to KeyGallery.selectItem, which makes that key
 * the connection's selected key.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

import us.feras.ecogallery.EcoGalleryAdapterView;

class KeyGalleryItemListener implements EcoGalleryAdapterView.OnItemClickListener
{
	final KeyGallery gallery;

	KeyGalleryItemListener(KeyGallery gallery)
	{
		this.gallery = gallery;
	}

	@Override
	public void onItemClick(EcoGalleryAdapterView<?> parent, View v, int position, long id)
	{
		gallery.selectItem(position);
	}
}
