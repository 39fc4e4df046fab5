package us.feras.ecogallery;

import android.content.Context;
import android.widget.SpinnerAdapter;

/**
 * Stand-in for the EcoGallery carousel (the library is not served by any registry). It offers only
 * the members the project's galleries call, under both the plain and the short names they use, and
 * hands the work to android.widget.Gallery.
 */
public class EcoGallery extends EcoGalleryAdapterView<SpinnerAdapter> {

	public EcoGallery(Context context) {
		super(context);
	}

	/** Sets the adapter (the short name of setAdapter). */
	public void a(SpinnerAdapter adapter) {
		setAdapter(adapter);
	}

	/** Returns the adapter (the short name of getAdapter). */
	public SpinnerAdapter h() {
		return getAdapter();
	}

	/** Sets the item-click listener. */
	public void a(final h listener) {
		setOnItemClickListener((parent, view, position, id) -> listener.a(this, view, position, id));
	}

	/** Selects and centres the item at position. */
	public void i(int position) {
		setSelection(position);
	}

	/** Layout parameters of a gallery child. */
	public static class LayoutParams extends android.widget.Gallery.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
