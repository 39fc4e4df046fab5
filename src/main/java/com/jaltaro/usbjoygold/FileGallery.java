/*
 * Shows a connection's saved profiles as a horizontal strip of tiles backed by FileGalleryAdapter.
 * loadFiles replaces the list with a loading placeholder, appends one tile per stored name and
 * then drops the placeholder, or switches to an empty notice. Tapping a real tile marks its icon
 * and asks the activity to load that profile. Deleting removes the stored file and reloads the
 * list.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.view.View;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;

import us.feras.ecogallery.EcoGallery;

public class FileGallery extends EcoGallery {
	FileGalleryAdapter adapter;
	Context context;
	USBJoystickCenter activity;
	public FileGallery(USBJoystickCenter activity, Context context) {
		
		super(context);
		
		this.activity = activity;
		this.context = context;
		
		this.adapter = new FileGalleryAdapter(this, this.context);
		setAdapter(adapter);
		
		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setStaticTransformationsEnabled(false);
		
		this.setHorizontalFadingEdgeEnabled(true);
		this.setFadingEdgeLength(75);
		
		setOnItemClickListener(new FileGalleryItemListener(this));
	}
	
	void deleteFile(JoystickConnection connection, String fileName) {
		
		// Reloading after the delete rebuilds the whole list, so positions captured by the old
		// tiles no longer apply.
		PrefsManager.deleteProfileFile(this.context, connection, fileName);
		
		loadFiles(connection);
	}
	
	public void showLoading()
	{
		adapter.showLoading();
	}
	
	public void removeFirstItem(int index)
	{
		adapter.removeFirstItem(index);
		adapter.notifyDataSetChanged();
		
	}
	
	public void onItemClick(View itemView, int index) {
		
		// Loading and empty notices are placeholders, so taps on them do nothing.
		if (index >= 0 && !adapter.getEntry(index).placeholder)
		{
			adapter.setItemIcon(index, R.drawable.joystick_enabled);
			adapter.notifyDataSetChanged();
		
			activity.loadProfile(this.adapter.getEntry(index).label);
		}
		
	}
	
	public void loadFiles(JoystickConnection connection)
	{
		showLoading();
		
		ArrayList<String> files = PrefsManager.listProfileNames(connection);
		
		 // A null list leaves the loading placeholder showing.
		 if (files != null)
		 {
		 
			 if (files.size() > 0)
			 {
				 for (int i = 0; i < files.size(); ++i)
				 {
					 addFile(connection, files.get(i));
				 }
				 
				 // drop the loading placeholder
				 removeFirstItem(0);
			 }
			 else
			 {
				 showEmpty();
			 }
		 }
		 
	}
	
	public void addFile(JoystickConnection connection, String fileName) {
		
		 adapter.addFile(connection, fileName);
		 adapter.notifyDataSetChanged();
	}
	
	public void showEmpty()
	{
		adapter.showEmpty();
	}
	
	public FileGalleryAdapter getFileAdapter()
	{
		return this.adapter;
	}
	
	@Override
	  public SpinnerAdapter getAdapter() {
	    return getFileAdapter();
	  }
	
}
