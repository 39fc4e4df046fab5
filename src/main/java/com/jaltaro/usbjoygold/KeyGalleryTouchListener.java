/*
 * Clears the gallery's key selection on every touch and returns false, so the gallery still
 * handles the event.
 */
package com.jaltaro.usbjoygold;

import android.view.MotionEvent;
import android.view.View;

class KeyGalleryTouchListener implements View.OnTouchListener
{
	final KeyGallery gallery;

	KeyGalleryTouchListener(KeyGallery gallery)
	{
		this.gallery = gallery;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		gallery.clearSelection();
		return false;
	}
}
