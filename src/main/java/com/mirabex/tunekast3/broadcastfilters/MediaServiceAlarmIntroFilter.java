/*
 * Handles native-player events for alarm intro audio in the CONTEXT_ALARM_INTRO context.
 * Buffering, start, pause and resume all show the paused-radio UI state, so the radio controls
 * never appear to be playing during the intro. Only onStopNative changes the flow: a normal end or
 * an error hands control to continueAlarmIntro, while a user stop just logs.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceAlarmIntroFilter extends MediaServiceFilter {
	public MediaServiceAlarmIntroFilter(final AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "AlarmIntroFilter";
	}

	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_ALARM_INTRO;
	}

	@Override
	public boolean onBufferingNative() {
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		
		return true;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Alarm Intro");

		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		
		return true;
	}

    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
    	// Stays false for STOP_BY_INTERRUPT and for any context not tested below. Only user, end
    	// and error return true.
    	boolean result = false;
    	
    	// 0 - stopped by user, 1 - end, 3 - error
    	if (stopContext == AudioServiceController.STOP_BY_USER){
    		result = true;
    		// Logged at error level. No further call is made, so the intro sequence is not
    		// continued after a user stop.
    		LogFactory.get().e(AudioServiceController.class, "Alarm intro stopped");    		
    	}else if (stopContext == AudioServiceController.STOP_BY_END){
    		result = true;
            // false marks a normal end. The error branch below passes true to the same method.
            audioServiceController.continueAlarmIntro(false);
    	}else if (stopContext == AudioServiceController.STOP_BY_ERROR){
    		result = true;
            audioServiceController.continueAlarmIntro(true);
    	}

        return result;
    }

    
    @Override
	public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused Alarm intro");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
    	
        return true;
    }

	@Override
	public boolean onResumeNative() {
        audioServiceController.log("Resume: Alarm intro");
        
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

		return true;
	}
}
