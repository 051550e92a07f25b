/*
 * Handles native-player events while a pre-roll audio ad plays ahead of the radio stream, in the
 * CONTEXT_AD_BEFORE_STREAM context. Every callback acts only through the shared
 * AudioServiceController: it sets UI states, switches the stream-interrupt flag, and reports the
 * end of the ad through onPreRollAudioFinished, stamped with SystemClock.elapsedRealtime(). Stop
 * and pause both end the ad. Resume does not continue the ad; it starts the next play. Every
 * callback returns true except onBufferingNative, which returns false when isPlayingNotRadio is
 * false.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceAdBeforeStreamFilter extends MediaServiceFilter {

	public MediaServiceAdBeforeStreamFilter(final AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "AdBeforeStreamFilter";
	}

	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_AD_BEFORE_STREAM;
	}

    @Override
    public boolean onBufferingNative() {
        // The buffering UI is shown only while isPlayingNotRadio holds. Otherwise the method
        // returns false and leaves the UI unchanged.
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);

            return true;
        }

        return false;
    }

	@Override
	public boolean onStartNative() {
		// Clears any interrupt flag left by an earlier interrupted stop before the ad is shown as
		// playing.
		audioServiceController.setStreamInterrupt(false);
		audioServiceController.log("Start native: ad before stream");

        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);

		return true;
	}
	
    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
    	audioServiceController.log("Stop ad before stream");

        // Check that preRoll audio is really playing
        if (audioServiceController.getStateController().isProcessingPreRollAudio()) {
            // Reset before any branching, so every stop context, an unknown one included, marks
            // the ad as not played.
            audioServiceController.getStateController().setAudioAdPlayed(false);

            // If preRoll audio is really playing than handle stop event
            audioServiceController.log("Stopping Ad Audio....");
            // Interrupt and user stops both pause the UI and report with a third argument of
            // false. Only the interrupt branch also sets the stream-interrupt flag. End and error
            // pass true and leave the UI as it is.
            if (stopContext == AudioServiceController.STOP_BY_INTERRUPT){
                audioServiceController.log("Ad Audio Stop by interupt");

                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                // elapsedRealtime counts from boot and is not affected by changes to the wall
                // clock, so the finish time stays consistent with other elapsed-realtime stamps.
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }else
            if (stopContext == AudioServiceController.STOP_BY_USER){
                audioServiceController.log("Ad Audio Stop by user");

                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
            }else
            if (stopContext == AudioServiceController.STOP_BY_END){
                audioServiceController.log("Ad Audio Stop by end");

                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }else
            if (stopContext == AudioServiceController.STOP_BY_ERROR){
                audioServiceController.log("Ad Audio Stop by error");

                audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, true);
            }else{
                // An unknown context only logs. The ad has already been marked not played, but
                // onPreRollAudioFinished is not called.
                audioServiceController.log("Stop preRoll, stop context - unknown");
            }
        }else{
            audioServiceController.log("Stop preRoll, beacuse finished or Not started");
        }
    	
        return true;
    }

    
    @Override
	public boolean onPauseNative(int currentPosition) {
    	// A pause ends the ad in the same way as a user stop: pause UI, then finish with false,
    	// false. It does not check isProcessingPreRollAudio first.
    	audioServiceController.log("Paused ad before strea - call finished");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        audioServiceController.onPreRollAudioFinished(SystemClock.elapsedRealtime(), false, false);
    	
        return true;
    }

	@Override
	public boolean onResumeNative() {
        audioServiceController.log("Resume: ad before stream - call next");

        // when preRoll audio is played then on resume handner will start next play 
        // instead of resume play.
        audioServiceController.runNextPlay();
        
		return true;
	}

}
