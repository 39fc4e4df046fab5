/*
 * Forwards each press or drag on a view to the owning gallery's setButtonY, as an integer Y
 * coordinate taken relative to that view, and consumes every touch event.
 */
package com.jaltaro.usbjoygold;

import android.view.MotionEvent;
import android.view.View;

class DeadzoneTouchListener implements View.OnTouchListener
{
	final ButtonViewAdapter adapter;

	DeadzoneTouchListener(ButtonViewAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if ((event.getAction() == MotionEvent.ACTION_DOWN)
				|| (event.getAction() == MotionEvent.ACTION_MOVE))
		{
			int newDeadzoneLoc = (int) event.getY();
			adapter.owner.setButtonY(newDeadzoneLoc);
		}

		return true;
	}
}
