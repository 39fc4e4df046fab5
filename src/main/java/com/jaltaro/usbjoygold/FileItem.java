/*
 * One profile tile: its label, icon, connection and shown view. placeholder marks the loading or
 * empty notices.
 */
package com.jaltaro.usbjoygold;

import android.widget.TextView;

class FileItem {
	final FileGallery gallery;
	JoystickConnection connection;
	int iconRes;
	TextView textView;
	boolean placeholder;
    String label;
    boolean highlighted;
    
    FileItem(FileGallery gallery) {
        this.gallery = gallery;
        placeholder = false;
        highlighted = false;
    }
}
