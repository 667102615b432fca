package com.melmevel.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides the menu out to the left, or the feed snapshot back from the right.
 */
public class MenuCloseAnimation extends TranslateAnimation {

	public MenuCloseAnimation(boolean isMenu) {
		// Offsets are fractions of the view's own width. The menu moves from 0 to -1, fully off to
		// the left; the snapshot moves from 0.8 back to 0.
		super(Animation.RELATIVE_TO_SELF, isMenu ? 0.0f : 0.8f, Animation.RELATIVE_TO_SELF, isMenu ? -1.0f : 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		setDuration(300);
	}
}
