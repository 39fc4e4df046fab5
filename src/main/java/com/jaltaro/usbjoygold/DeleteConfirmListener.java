/*
 * Carries the mapping chosen for deletion into the dialog's click handler, which hands it to
 * ButtonGallery.deleteEntry whichever button index is reported.
 */
package com.jaltaro.usbjoygold;

import android.content.DialogInterface;

/**
 * The confirming button of ButtonGallery.confirmDelete's dialog.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final ButtonGallery gallery;
	private final ButtonMapping item;

	DeleteConfirmListener(ButtonGallery gallery, ButtonMapping item)
	{
		this.gallery = gallery;
		this.item = item;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		gallery.deleteEntry(item);
	}
}
