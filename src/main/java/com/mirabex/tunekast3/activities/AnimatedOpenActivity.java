package com.mirabex.tunekast3.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;

import roboguice.activity.RoboActivity;

/**
 * A screen that slides in when it opens and out when it closes.
 */
public class AnimatedOpenActivity extends RoboActivity implements ClosableEntity {

	private static final int SLIDING_DURATION = 300;

	/** Posts to the main thread while the screen is open. */
	protected HandlerWrapper handlerWrapper;
	protected SharedPreferences preferences;
	@Inject
	protected LocationProvider locationProvider;
	@Inject
	protected AudioUiController audioUiController;

	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handlerWrapper = new HandlerWrapper(this, new Handler(Looper.getMainLooper()), this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onDestroy() {
		closed = true;
		handlerWrapper.dispose();
		super.onDestroy();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

	/** The view slides in from the right, then the listener runs. */
	protected AnimationsChain getSlidingOpenAnimationChain(View view, AnimationEndAdapter listener) {
		return getSlidingAnimationChain(view, 1, 0, listener);
	}

	/** The view slides out to the right and stays out, then the listener runs. */
	protected AnimationsChain getSlidingCloseAnimationChain(View view, AnimationEndAdapter listener) {
		return getSlidingAnimationChain(view, 0, 1, listener);
	}

	private AnimationsChain getSlidingAnimationChain(View view, float fromX, float toX, AnimationEndAdapter listener) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		animation.setDuration(SLIDING_DURATION);
		animation.setFillAfter(true);
		animation.setAnimationListener(listener);
		return new AnimationsChain(view, animation);
	}
}
