package com.mirabex.tunekast3.utils.animation;

import android.view.animation.Animation;

/**
 * An animation listener that only needs its end: start and repeat do nothing.
 */
public abstract class AnimationEndAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
