/*
 * Holds the profile tiles and builds a view for each. The list starts with one placeholder from
 * showLoading; the file gallery then appends real items with addFile and removes the placeholder,
 * or swaps in an empty notice with showEmpty. getView sizes each tile and its delete icon by
 * screen size and records the label view on the item.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class FileGalleryAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Position in this list is the gallery position. Placeholders carry no connection.
	 */
	ArrayList<FileItem> items = new ArrayList<FileItem>();
	final FileGallery gallery;
	
	public FileGalleryAdapter(FileGallery gallery, Context context) {
		this.gallery = gallery;
		this.context = context;
		
		showLoading();
	}
	
	// always removes the head of the list; the index is not used
	final void removeFirstItem(int index)
	{
		items.remove(0);
	}
	
	void setItemIcon(int index, int icon)
	{
		this.items.get(index).iconRes = icon;
	}
	
	final FileItem getEntry(int index) {
		
		return this.items.get(index);
	}
	
	public void showLoading() 
	{
		items.clear();
		
		FileItem item = new FileItem(gallery);
        item.placeholder = true;
        item.label = "Please wait...";
        items.add(item);
        
        notifyDataSetChanged();
	}
	
	/**
	 * Does not notify the gallery; FileGallery.addFile does that after each add.
	 */
	public void addFile(JoystickConnection connection, String fileName) {
		
		 FileItem item = new FileItem(gallery);
         item.connection = connection;
         item.label = fileName;
         item.iconRes = R.drawable.joystick;
         
         items.add(item);
	}
	
	/**
	 * Replaces every item, including the loading placeholder, with one notice that has no delete
	 * icon.
	 */
	public void showEmpty()
	{
		items.clear();
		FileItem item = new FileItem(gallery);
        item.placeholder = true;
        item.label = "No files found.";
        items.add(item);
        
        notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the boxed position, not the FileItem; use getEntry for the item.
	 */
	@Override
	public Object getItem(int position) {
		
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Builds a new tile on every call without reusing convertView. The tile side is 90 small, 180
	 * medium and 270 otherwise, and text size, padding and the delete icon's size and offset scale
	 * in roughly the same 1:2:3 ratio.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    
	    FrameLayout result = null;
	    
	    if (items != null)
	    {
	    	if (items.get(position) != null)
		    {
	    		result = new FrameLayout(context);
	    		
	    		if (gallery.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
	    		{
	    			result.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(180,180));
	    		}
	    		else if (gallery.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
	    		{
	    			result.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(90,90));
	    		}
	    		else
	    		{
	    			result.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(270,270));
	    		}
	    			
			    TextView tv = new TextView(context);   
			    tv.setBackgroundResource(items.get(position).iconRes);	    
			    tv.setText(items.get(position).label + "");
			    tv.setGravity(Gravity.CENTER);
			    tv.setTextColor(Color.GRAY);
			    
                tv.setLineSpacing(1.0f, 1.15f);
                tv.setTypeface(Typeface.create("Serif", Typeface.BOLD));
			    		    
			    tv.setShadowLayer(2, 1, 1, Color.WHITE);
			    
			    if (gallery.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
			    {
			    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f);
			    	tv.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(180,180));
			    	tv.setPadding(35, 0, 35, 0);
			    }
			    else if (gallery.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
			    {
			    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 8);
			    	tv.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(90,90));
			    	tv.setPadding(17, 0, 17, 0);
			    }
			    else
			    {
			    	tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f);
			    	tv.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(270,270));
			    	tv.setPadding(52, 0, 52, 0);
			    }
			    
			    ImageView deleteView = new ImageView(context);
			    deleteView.setImageResource(R.drawable.delete_button_small);
			    
			    if (gallery.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
			    {
			    	deleteView.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(50,50));
			    	deleteView.setTranslationX(110);
			    	deleteView.setTranslationY(18);
			    }
			    else if (gallery.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
			    {
			    	deleteView.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(25,25));
			    	deleteView.setTranslationX(55);
			    	deleteView.setTranslationY(9);
			    			    }
			    else
			    {
			    	deleteView.setLayoutParams(new us.feras.ecogallery.EcoGallery.LayoutParams(75,75));
			    	deleteView.setTranslationX(165);
			    	deleteView.setTranslationY(27);
			    }
			    
			    deleteView.setVisibility(View.VISIBLE);
			    
			    // The listener keeps this position, so it acts on whichever item sits there when
			    // tapped.
			    deleteView.setOnClickListener(new DeleteClickListener(this, position));
			    
			    result.addView(tv);
			    
			    // Placeholders get no delete icon.
			    if (!items.get(position).placeholder)
			    {
			    	result.addView(deleteView);
			    }
			    
			    // Each rebuild overwrites this with the newest label view.
			    items.get(position).textView = tv;
		    }
	    }
	    
	    return result;
	    
	}


}
