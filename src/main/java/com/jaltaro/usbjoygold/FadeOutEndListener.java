/*
 * Chains the gallery's fade: when the fade-out on a view ends, it starts the fade-in on that same
 * view, which later clears the animating flag.
 */
package com.jaltaro.usbjoygold;

import android.view.animation.Animation;

class FadeOutEndListener implements Animation.AnimationListener {

	final ButtonGallery gallery;
	private final Object view;
	
	FadeOutEndListener(ButtonGallery gallery, Object view) {
		this.gallery = gallery;
		this.view = view;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		gallery.fadeIn(view);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
