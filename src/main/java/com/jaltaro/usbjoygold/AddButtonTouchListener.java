/*
 * Handles touches on the add button. On press, the vertical touch position picks a simple, axis or
 * slider mapping to add through the gallery, and the button shows its pressed image. On release,
 * the normal image comes back and the newly selected entry fades in.
 */
package com.jaltaro.usbjoygold;

import android.view.MotionEvent;
import android.view.View;

class AddButtonTouchListener implements View.OnTouchListener {
	final ButtonGallery gallery;
	private final USBJoystickCenter activity;
	
	AddButtonTouchListener(ButtonGallery gallery, USBJoystickCenter activity) {
		this.gallery = gallery;
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// the touched height picks the kind of button to add
			int y = (int)event.getY();
			
			// Band limits scale with screen size: small 45/75, medium 90/150, any other size
			// 135/225. For example, y=100 on a medium screen adds an axis mapping.
			if (activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
			{
				if (y < 90)
				{
					gallery.addSimpleButton();
				}
				else if (y >= 90 && y <= 150)
				{
					gallery.addAxisButton();
				}
				else if (y > 150)
				{
					gallery.addSliderButton();
				}
			}
			else if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
			{
				if (y < 45)
				{
					gallery.addSimpleButton();
				}
				else if (y >= 45 && y <= 75)
				{
					gallery.addAxisButton();
				}
				else if (y > 75)
				{
					gallery.addSliderButton();
				}
			}
			else
			{
				if (y < 135)
				{
					gallery.addSimpleButton();
				}
				else if (y >= 135 && y <= 225)
				{
					gallery.addAxisButton();
				}
				else if (y > 225)
				{
					gallery.addSliderButton();
				}
			}
			gallery.addButton.setImageResource(R.drawable.vertical_add_button_enabled);
			
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{	
			gallery.addButton.setImageResource(R.drawable.vertical_add_button);
			
			// The add methods select the new entry through selectPosition, so currentIndex
			// normally points at it here.
			gallery.fadeInItem(activity.connection.currentIndex);
			
		}
		
		// Returning true for the press keeps the later events of the gesture, including ACTION_UP,
		// coming to this listener.
		return true;
	}
}
