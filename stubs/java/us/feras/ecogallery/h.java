package us.feras.ecogallery;

import android.view.View;

/**
 * Stand-in for the EcoGallery library's item-click listener, under the name the project's code calls
 * it by: {@code a} is called with the gallery, the tapped view, its position and its id.
 */
public interface h {
	void a(EcoGalleryAdapterView<?> parent, View view, int position, long id);
}
