/*
 * Forwards platform Gallery item taps to a listener given this gallery as parent.
 */
package us.feras.ecogallery;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;

/**
 * Stand-in for the EcoGallery library's adapter view (the library is not served by any registry):
 * the parent type that item-click listeners receive. It hands all work to android.widget.Gallery.
 */
public abstract class EcoGalleryAdapterView<T extends Adapter> extends Gallery {

	/** Called with the gallery, the tapped view, its position and its id. */
	public interface OnItemClickListener {
		void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
	}

	public EcoGalleryAdapterView(Context context) {
		super(context);
	}

	/** Sets the item-click listener. */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener((parent, view, position, id) -> listener.onItemClick(this, view, position, id));
	}
}
