/*
 * On click, starts calibration through the owning activity, then zeroes the four stick range
 * values of the mapping that buildViews created this listener for.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

class ResetClickListener implements View.OnClickListener
{
	final ButtonViewAdapter adapter;

	ResetClickListener(ButtonViewAdapter adapter, ButtonMapping item)
	{
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v)
	{
		adapter.owner.activity.startCalibration();
		item.stickXMin = 0;
		item.stickXMax = 0;
		item.stickYMin = 0;
		item.stickYMax = 0;
	}

	private final ButtonMapping item;
}
