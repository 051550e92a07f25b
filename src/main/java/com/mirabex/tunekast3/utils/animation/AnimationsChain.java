/*
 * Holds one view and one animation; each start replays that same Animation object on the view.
 */
package com.mirabex.tunekast3.utils.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * An animation ready to play on its view.
 */
public class AnimationsChain {

	private final View view;
	private final Animation animation;

	public AnimationsChain(View view, Animation animation) {
		this.view = view;
		this.animation = animation;
	}

	public void startAnimation() {
		view.startAnimation(animation);
	}
}
