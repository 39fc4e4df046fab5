/*
 * Ends the gallery's two-step fade: when the fade-in finishes, it clears the animating flag so the
 * next fadeInItem call can start.
 */
package com.jaltaro.usbjoygold;

import android.view.animation.Animation;

class FadeInEndListener implements Animation.AnimationListener {

	final ButtonGallery gallery;
	
	FadeInEndListener(ButtonGallery gallery) {
		this.gallery = gallery;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		gallery.resetAnimating();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
