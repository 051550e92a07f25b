package com.mirabex.tunekast3.broadcastfilters;

import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

/**
 * Handles native player events for episodes and tracks the preroll request state (4 in progress, 5
 * finished) to decide when to save positions and restart the episode.
 */
public class MediaServiceEpisodeFilter extends MediaServiceFilter {
 	public MediaServiceEpisodeFilter(final AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

	@Override
	public String getName() {
		return "EpisodeFilter";
	}

	@Override
	public int getFilterContext() {
		return AudioServiceController.CONTEXT_EPISODE;
	}

    @Override
    public boolean onBufferingNative() {
        if (audioServiceController.isPlayingNotRadio()) {
            return false;
        }

        audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE, null);

        return true;
    }
    
	@Override
	public boolean onStartNative() {
		audioServiceController.log("Start native: play file");
		audioServiceController.updateUi(AudioUiController.PLAY_EPISODE, null);
		
		return true;
	}

    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
        // Sent on every stop, before the context is read; a second update with a bundle follows
        // when a preroll ends.
        audioServiceController.updateUi(AudioUiController.STOP_EPISODE, null);

    	audioServiceController.log("Stop episode");

        // 1 - end, 0 - stopped by user, 3 - error
        if (stopContext == AudioServiceController.STOP_BY_END ||
            stopContext == AudioServiceController.STOP_BY_USER ||
            stopContext == AudioServiceController.STOP_BY_ERROR) {
            //if there is no interupt, but stop request is called
            //then it mean what content was complitly delivered
        	audioServiceController.log("Stop episode: no interupt, mabe preroll finished?");

            // 4 - preroll in progress, 5 - preroll finished
            if (audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_IN_PROGRESS) {
                // Set to 5 before playEpisode, so the next stop of that play takes the non-preroll
                // path instead of restarting again.
                audioServiceController.getEpisodeInfo().setPrerollRequest(5);

                //save play for player restore after PreRoll PlayScucess
                audioServiceController.log("Stop episode: yes, preroll stopped - call playEpisode");

                audioServiceController.saveLastEpisodePosition(currentPosition);
                Bundle bundle = new Bundle();
                bundle.putBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false);
                audioServiceController.updateUi(AudioUiController.STOP_EPISODE, bundle);

                audioServiceController.playEpisode(); // play file again after preroll finished.
            }else{
                if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5 ||
                        audioServiceController.getEpisodeInfo().getPrerollRequest() == AudioServiceController.PREROLL_NONE) {
                    // The episode URL is cleared only in states 5 and 0; any other state keeps it.
                    audioServiceController.getMediaServiceFacade().setEpisodeAudioUrl("");

                    // Both branches log the same text; only an interrupted stream starts the next
                    // play.
                    if (audioServiceController.isStreamInterrupt()) {
                        //mabe equal interrupt at one time with stop, need to handle that
                        audioServiceController.log("Stop episode: and call next play");

                        audioServiceController.runNextPlay();
                    }else{
                        //no auditional steps needed, wait request from user.
                        audioServiceController.log("Stop episode: and call next play");
                    }
                }
                //no need call next stream, wait for user input
                audioServiceController.log("Stop episode: no, wait user action.");
            }

        }else
        // 2 - interrupted, 4 and 5 - other stop reasons
        if (stopContext == AudioServiceController.STOP_BY_INTERRUPT  ||
            stopContext == 4  ||
            stopContext == 5) {
            //here can be any steps to handle situation when episode is
            //interupt by some event - for example new play sequence or close service

            audioServiceController.log("Stop episode: stop context = " + stopContext);

            // Nothing is saved unless both ids are non-empty; TextUtils.isEmpty also treats null
            // as empty.
            String episodeInfoId = audioServiceController.getEpisodeInfo().getEpisodeId();
            String previousEpisodeId = audioServiceController.getPreviousEpisodeInfo().getEpisodeId();

            if (!TextUtils.isEmpty(episodeInfoId) &&
                !TextUtils.isEmpty(previousEpisodeId)) {

                // Ids are compared ignoring case.
                if (episodeInfoId.equalsIgnoreCase(previousEpisodeId)) {
                    //there is same episode, than simple save last position

                    audioServiceController.log("Stop episode: episode was interupted stop context = " + stopContext);

                    // A position reported while the preroll is still running (state 4) is not
                    // saved.
                    if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
                        audioServiceController.saveLastEpisodePosition(currentPosition);
                    }
                }else{
                    audioServiceController.log("Stop episode: episode was changed stop context = " + stopContext);

                    //before change play reference need store position of previous
                    //episode, with that position would be restored after user call resume
                    if (audioServiceController.getPreviousEpisodeInfo().getPrerollRequest() == 5) {
                        audioServiceController.saveLastEpisodePosition(currentPosition);
                    }
                }
            }

        }else{
            audioServiceController.log("Stop episode: unknown stop context = " + stopContext);
        }

        return true;
    }

    @Override
	public boolean onPauseNative(int currentPosition) {
    	//position should be updated here too
        if (audioServiceController.getEpisodeInfo().getPrerollRequest() == 5) {
    		audioServiceController.saveLastEpisodePosition(currentPosition);
    	}
    	
        audioServiceController.log("Paused episode");
    	audioServiceController.updateUi(AudioUiController.PAUSE_EPISODE, null);
    	
    	return true;
    }

	@Override
	public boolean onResumeNative() {
		audioServiceController.log("Resume: episode");
		audioServiceController.updateUi(AudioUiController.RESUME_EPISODE, null);
		
		return true;
	}

    @Override
	public boolean onBufferingPercentNative(int percent) {
    	// Percent updates go out only while an episode plays; otherwise returns false and the UI
    	// is not touched.
    	if (audioServiceController.isEpisodePlaying()) {
    		Bundle bundle = new Bundle();
    		bundle.putInt(MediaPlayerService.BUFFER_PERCENT, percent);   
    		audioServiceController.updateUi(AudioUiController.BUFFERING_EPISODE_PERCENT, bundle);
    		
    		return true;
    	}
    	
    	return false;
	}
}
