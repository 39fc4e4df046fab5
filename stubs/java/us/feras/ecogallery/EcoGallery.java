/*
 * Offers only a Context constructor and Gallery-based child layout parameters.
 */
package us.feras.ecogallery;

import android.content.Context;
import android.widget.SpinnerAdapter;

/**
 * Stand-in for the EcoGallery carousel (the library is not served by any registry). It offers only
 * the members the project's galleries call and hands the work to android.widget.Gallery.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

	public EcoGallery(Context context) {
		super(context);
	}

	/** Layout parameters of a gallery child. */
	public static class LayoutParams extends android.widget.Gallery.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
