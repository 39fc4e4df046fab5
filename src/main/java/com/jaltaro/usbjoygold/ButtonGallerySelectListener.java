/*
 * Handles taps on mapping tiles. It tells the activity the tapped entry's button type, then has
 * the gallery highlight that tile's label.
 */
package com.jaltaro.usbjoygold;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import us.feras.ecogallery.EcoGalleryAdapterView;

class ButtonGallerySelectListener implements EcoGalleryAdapterView.OnItemClickListener {
	final ButtonGallery gallery;
	private final USBJoystickCenter activity;
	
	ButtonGallerySelectListener(ButtonGallery gallery, USBJoystickCenter activity) {
		this.gallery = gallery;
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(EcoGalleryAdapterView parent, View view, int position, long id) {
		
		activity.setButtonType(activity.connection.entries.get(position).buttonType);
		
		// Each tile is a group whose first child is the label TextView that highlightItem styles.
		ViewGroup vg = (ViewGroup)view;		
		TextView tv = (TextView)vg.getChildAt(0);
		
		gallery.highlightItem(tv, position);
	}
}
