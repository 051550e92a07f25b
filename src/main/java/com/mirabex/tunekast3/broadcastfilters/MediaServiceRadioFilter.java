/*
 * Handles stream-library ("Clib") events for live radio in the CONTEXT_RADIO context. Start clears
 * the stream-interrupt flag, sends the "radioOn_android" analytics event, shows the playing UI and
 * calls nielsenHelper.play(). Stop does the reverse: it may set the interrupt flag, resets the
 * start sequence, sends "radioOff_android", shows the paused UI and calls nielsenHelper.stop().
 * Buffering events update the radio buffering UI, with a percent when one is known.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.axhive.logging.LogFactory;

public class MediaServiceRadioFilter extends MediaServiceFilter {
	/**
	 * onStartClib and onStopClib use this without a null check, so setNielsenHelper must be called
	 * before the first start or stop event.
	 */
	private NielsenHelper nielsenHelper;
	
	public void setNielsenHelper(NielsenHelper nielsenHelper) {
		this.nielsenHelper = nielsenHelper;
	}
	
	public MediaServiceRadioFilter(final AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "RadioFilter";
	}

	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_RADIO;
	}


	@Override
	public boolean onBufferingClib() {
        audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);

        return true;
	}

	@Override
	public boolean onStreamBuffering(int bufferPercent) {
		// A negative percent sends a null bundle, so the UI gets no percent extra. For example, -1
		// gives null, while 40 gives a bundle holding 40 under BUFFER_PERCENT.
		Bundle bundle = null;
		
		if (bufferPercent >= 0) {
    		bundle = new Bundle();
    		bundle.putInt(MediaPlayerService.BUFFER_PERCENT, bufferPercent);   
		}
		
        audioServiceController.updateUi(AudioUiController.BUFFERING_STREAM_PERCENT, bundle);

		return true;
	}

	@Override
	public boolean onStartClib() {
        audioServiceController.setStreamInterrupt(false);

        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOn_android");
        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
		nielsenHelper.play();
        
		return true;
	}

	@Override
	public boolean onStopClib(int stopContext) {
		LogFactory.get().i(AudioServiceController.class, "Stop c_lib");

        // Only an interrupt sets the flag. Other contexts leave it as it is, and onStartClib
        // clears it on the next start.
        if (stopContext == AudioServiceController.STOP_BY_INTERRUPT) {
        	// Stream playing was interrupted, remember it for the next play sequence
            audioServiceController.log("stop c_lib, by interupt.");

            audioServiceController.setStreamInterrupt(true);
        }

        // Runs for every stop context, not only for interrupts.
        audioServiceController.resetStartSequence();

        GoogleAnalytics.sendEvent(audioServiceController.getAppContext(), "radioOff_android");
        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		nielsenHelper.stop();
		
		return true;
	}

}
