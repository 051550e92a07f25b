/*
 * Handles native-player events while breaking-news audio plays, in the CONTEXT_BREAKING_NEWS
 * context. Start clears the stream-interrupt flag, shows the playing UI and sets the
 * breaking-news-playing flag. Stop first checks isProcessingBreakingNews. It then stops the
 * periodic breaking-news UI timer and either finishes through onBreakingNewsFinishPlaying
 * (interrupt, user) or calls playBreakingNews again (end, error). Pause finishes the news like a
 * user stop, and resume starts the next play instead of continuing the clip.
 */
package com.mirabex.tunekast3.broadcastfilters;

import android.os.SystemClock;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;

public class MediaServiceBreakingNewsFilter extends MediaServiceFilter {
	public MediaServiceBreakingNewsFilter(final AudioServiceController audioServiceController) {
		super(audioServiceController);
	}

    @Override
    public String getName() {
        return "BreakingNewsFilter";
    }

    @Override
    public int getFilterContext() {
        return AudioServiceController.CONTEXT_BREAKING_NEWS;
    }

    @Override
    public boolean onBufferingNative() {
        // Shows buffering only while isPlayingNotRadio holds. Otherwise it returns false without
        // touching the UI.
        if (audioServiceController.isPlayingNotRadio()) {
            audioServiceController.updateUi(AudioUiController.BUFFERING_RADIO, null);

            return true;
        }

        return false;
    }

    @Override
    public boolean onStartNative() {
        audioServiceController.setStreamInterrupt(false);
        audioServiceController.log("Start native: breaking news");

        audioServiceController.updateUi(AudioUiController.PLAY_RADIO, null);
        // The interrupt, user and end stop branches set this flag to true again. The error branch
        // does not.
        audioServiceController.setBreakingNewsPlaying(true);

        return true;
    }

    @Override
    public boolean onStopNative(int stopContext, int currentPosition) {
    	audioServiceController.log("Stop breaking news");

        // Check that breaking news audio is really playing
        if (audioServiceController.getStateController().isProcessingBreakingNews()) {
            // If breaking news audio is really playing
            // than stop it und start play sequence according stop context

            audioServiceController.log("Stopping news....");

            // All four known contexts stop the periodic UI timer first. An unknown context only
            // logs, so the timer is left as it was.
            if (stopContext == AudioServiceController.STOP_BY_INTERRUPT){
                audioServiceController.log("Stop news by interupt");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                // Only the interrupt branch records the stream interrupt. The user branch is
                // otherwise identical, ending with onBreakingNewsFinishPlaying(now, false, false).
                audioServiceController.setStreamInterrupt(true);
                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);

                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            }else
            if (stopContext == AudioServiceController.STOP_BY_USER){
                audioServiceController.log("Stop news by User");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
                audioServiceController.setBreakingNewsPlaying(true);

                audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);
            }else
            if (stopContext == AudioServiceController.STOP_BY_END){
                audioServiceController.log("Stop news by end");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.setBreakingNewsPlaying(true);
                // End and error both call playBreakingNews rather than
                // onBreakingNewsFinishPlaying. The error branch differs only in not setting the
                // playing flag.
                audioServiceController.playBreakingNews();
            }else
            if (stopContext == AudioServiceController.STOP_BY_ERROR) {
                //that mean that there are some error
                audioServiceController.log("Stop news by error - play");

                audioServiceController.stopTimerForPeriodicallyBreakingNewsUIUpdate();

                audioServiceController.playBreakingNews();
            }else{
                audioServiceController.log("Stop news, stop context - unknown");
            }
        }else{
            // When no breaking news is being processed, the stop is only logged and still returns
            // true.
            audioServiceController.log("Stop breaking news, beacuse finished");
        }

        return true;
    }

    @Override
    public boolean onPauseNative(int currentPosition) {
        audioServiceController.log("Paused breaking news - call finished");

        audioServiceController.updateUi(AudioUiController.PAUSE_RADIO, null);
        // Matches the user-stop branch of onStopNative, except that it skips the
        // isProcessingBreakingNews check and does not stop the periodic UI timer.
        audioServiceController.onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, false);

        return true;
    }

    @Override
    public boolean onResumeNative() {
        audioServiceController.log("Resume: breaking news - call next");

        // when breaking news audio is played then on resume handner will start next play 
        // instead of resume play.
        audioServiceController.runNextPlay();

        return true;
    }

}
