/*
 * Handles native-player events for the weather audio sequence, whose progress is read from the
 * controller's weather-audio object. That object tracks which parts have started (lead, forecast,
 * pre-roll) and their error flags. Buffering, start, pause and resume all show the paused-radio
 * UI. onStopNative walks an ordered chain: a user stop, missing data, lead not started, forecast
 * not started, a normal end, then any other context. At each step it decides whether to continue
 * to the next part through continuePlayAudioWeather or to end the sequence by notifying the
 * weather-audio listener and clearing its stored service state.
 */
package com.mirabex.tunekast3.broadcastfilters;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.axhive.logging.LogFactory;

public class MediaServiceWeatherAudioFilter extends MediaServiceFilter {
	public MediaServiceWeatherAudioFilter(final AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "WeatherAudioFilter";
	}

	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_WEATHER;
	}

	@Override
	public boolean onBufferingNative() {
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		
		return true;
	}
	
	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start Weather audio");

		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
		
		return true;
	}

    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
    	// Stays false only when the weather data is null or the lead part has not started. Those
    	// cases are logged and nothing else happens.
    	boolean result = false;
    	
    	// 0 - stopped by user, 1 - end, 3 - error
    	if (stopContext == AudioServiceController.STOP_BY_USER){
    		result = true;
    		LogFactory.get().e(AudioServiceController.class, "Audio weather stopped");    		
    	}else if (audioServiceController.getWeatherAudio() == null){//there is no data
    		LogFactory.get().e(AudioServiceController.class, "Can`t start weather audio, data is null");
    	}else if (!audioServiceController.getWeatherAudio().isLeadAudioStarted()){//wrong player state - need log
    		LogFactory.get().e(AudioServiceController.class, "Incorrect audio weather state");
    	}else if (!audioServiceController.getWeatherAudio().isForecastAudioStarted()){//state lead audio only started before
    		//set flag that media player return error
    		//continue with next audio part
    		if (stopContext == AudioServiceController.STOP_BY_ERROR){
    			audioServiceController.getWeatherAudio().setLeadAudioPlayError(true);
    		}
    		// Reached when the lead part has started but the forecast has not. Every non-user
    		// context, interrupt included, advances to the next part. An error first records the
    		// lead failure.
    		audioServiceController.continuePlayAudioWeather();
    		
    		result = true;
    	}else if (stopContext == AudioServiceController.STOP_BY_END){//weather audio part end sucsesfuly
   			// Both lead and forecast have started and the part ended normally. If the pre-roll has
   			// also started, the sequence is over; otherwise playback continues with the next part.
   			if (audioServiceController.getWeatherAudio().isPreRollAudioStarted()){
   				// The listener may be null. In that case nothing is notified, but the result is
   				// still true.
   				if (audioServiceController.getWeatherAudioListener() != null){
   					audioServiceController.getWeatherAudioListener().onAudioStopped();
   					audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
   				}
    			
   				result =  true;
   			}else{
				audioServiceController.continuePlayAudioWeather();
    				
   				result =  true;
   			}
    	}else{//weather audio sequence end with error or other reason
			// Covers interrupt, error and unknown contexts after the forecast has started. Only an
			// error sets the forecast error flag, and all of them end the sequence in the same way
			// as a completed pre-roll.
			if (stopContext == AudioServiceController.STOP_BY_ERROR){
				audioServiceController.getWeatherAudio().setForecastAudioPlayError(true);
			}
			if (audioServiceController.getWeatherAudioListener() != null){
				audioServiceController.getWeatherAudioListener().onAudioStopped();
				audioServiceController.getWeatherAudioListener().setStoredAudioServiceState(null);
			}
    		result =  true;
    	}

        return result;
    }

    
    @Override
	public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused Weather audio");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
    	
        return true;
    }


	@Override
	public boolean onResumeNative() {
        audioServiceController.log("Resume: Weather audio");
        
		audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);

		return true;
	}
}
