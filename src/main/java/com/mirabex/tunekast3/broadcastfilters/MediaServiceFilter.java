package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;

/**
 * Reacts to the player's events while the audio of its context is loaded. Native events come from
 * the ad, episode, breaking news, weather and alarm intro audio, c_lib events from the radio stream.
 * Each returns whether it was handled; by default none is.
 */
public abstract class MediaServiceFilter {

	protected final AudioServiceController audioServiceController;

	public MediaServiceFilter(final AudioServiceController audioServiceController) {
		this.audioServiceController = audioServiceController;
	}

	public abstract String getName();

	/** The audio context that this filter is for. */
	public abstract int getFilterContext();

	public boolean onBufferingNative() {
		return false;
	}

	public boolean onStartNative() {
		return false;
	}

	/** stopContext: 0 stopped by the user, 1 end, 2 interrupted, 3 error. */
	public boolean onStopNative(int stopContext, int currentPosition) {
		return false;
	}

	public boolean onPauseNative(int currentPosition) {
		return false;
	}

	public boolean onResumeNative() {
		return false;
	}

	public boolean onBufferingPercentNative(int percent) {
		return false;
	}

	public boolean onBufferingClib() {
		return false;
	}

	public boolean onStreamBuffering(int bufferPercent) {
		return false;
	}

	public boolean onStartClib() {
		return false;
	}

	public boolean onStopClib(int stopContext) {
		return false;
	}
}
