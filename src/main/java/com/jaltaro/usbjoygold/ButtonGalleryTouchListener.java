/*
 * On any touch of the mapping gallery, notifies the activity and clears the highlight. It returns
 * false so the gallery's own touch handling still runs.
 */
package com.jaltaro.usbjoygold;

import android.view.MotionEvent;
import android.view.View;

class ButtonGalleryTouchListener implements View.OnTouchListener {
	final ButtonGallery gallery;
	private final USBJoystickCenter activity;
	
	ButtonGalleryTouchListener(ButtonGallery gallery, USBJoystickCenter activity) {
		this.gallery = gallery;
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		activity.onButtonGalleryTouched();
		gallery.deselectButton();
		
		return false;
	}
}
