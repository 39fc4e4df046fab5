package com.jaltaro.usbjoygold;

import android.view.View;

import us.feras.ecogallery.EcoGalleryAdapterView;
import us.feras.ecogallery.h;

class KeyGalleryItemListener implements h
{
	final KeyGallery gallery;

	KeyGalleryItemListener(KeyGallery gallery)
	{
		this.gallery = gallery;
	}

	@Override
	public void a(EcoGalleryAdapterView<?> parent, View v, int position, long id)
	{
		// Tapping a key selects it; the position indexes the adapter's key array.
		gallery.selectItem(position);
	}
}
