package us.feras.ecogallery;

import android.content.Context;
import android.widget.Adapter;
import android.widget.Gallery;

/**
 * Stand-in for the EcoGallery library's adapter view (the library is not served by any registry):
 * the parent type that item-click listeners receive. It hands all work to android.widget.Gallery.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends Gallery {

	public EcoGalleryAdapterView(Context context) {
		super(context);
	}
}
