package com.melmevel.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides the menu in from the left, or the feed snapshot out to the right.
 */
public class MenuOpenAnimation extends TranslateAnimation {

	public MenuOpenAnimation(boolean isMenu) {
		// The menu moves from -1 to 0. The snapshot moves from 0 to 0.8 of its width, so its left
		// fifth stays on screen.
		super(Animation.RELATIVE_TO_SELF, isMenu ? -1.0f : 0.0f, Animation.RELATIVE_TO_SELF, isMenu ? 0.0f : 0.8f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		setDuration(300);
		// Keeps the end position after the 300 ms; without it both views would jump back.
		setFillAfter(true);
	}
}
