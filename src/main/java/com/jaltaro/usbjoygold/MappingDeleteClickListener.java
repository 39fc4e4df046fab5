/*
 * A click handler bound to one mapping: a click passes that mapping to the adapter owner's
 * confirmDelete, and the handler itself changes nothing.
 */
package com.jaltaro.usbjoygold;

import android.view.View;

class MappingDeleteClickListener implements View.OnClickListener
{
	final ButtonViewAdapter adapter;

	MappingDeleteClickListener(ButtonViewAdapter adapter, ButtonMapping item)
	{
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v)
	{
		// Deletion goes through the owner's confirmation rather than removing the item here.
		adapter.owner.confirmDelete(item);
	}

	private final ButtonMapping item;
}
