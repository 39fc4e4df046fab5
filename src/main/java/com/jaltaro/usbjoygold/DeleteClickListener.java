/*
 * Delete handler for one profile tile. On click, it asks the file gallery to delete the profile at
 * the captured position, passing that item's connection and label.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

class DeleteClickListener implements View.OnClickListener {
	final FileGalleryAdapter adapter;
	private final int position;
	
	DeleteClickListener(FileGalleryAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public void onClick(View view) {
		
		adapter.gallery.deleteFile(adapter.items.get(position).connection, adapter.items.get(position).label);
		
	}
}
