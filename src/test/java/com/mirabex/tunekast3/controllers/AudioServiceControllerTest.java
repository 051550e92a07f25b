/*
 * Drives the audio service controller through the running app under Robolectric and checks what it
 * plays, which flags and raw states it reports, and which broadcast actions it sends. Most tests
 * start the app with a station profile or none, get the controller, call it directly or through
 * the UI controller, let time pass with idle, and then read the current URL, the flags and the
 * recorded broadcasts. Order matters here: time has to pass before one item ends and the next
 * begins, so each check follows the wait it depends on.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioServiceControllerTest extends AppTestCase {

	private static final String EPISODE = "http://radio.test/episode";

	/**
	 * Counts how often one action appears among all recorded broadcasts; tests compare a count
	 * taken before a wait with one taken after, because earlier broadcasts stay in the list.
	 */
	private int count(String action) {
		return (int) broadcasts().stream().filter(action::equals).count();
	}

	@Test
	public void radioPlaysTheAdThenEachNewsItemThenTheStream() throws Exception {
		// The profile holds an ad and two news items, so the expected order is AD, NEWS_1, NEWS_2,
		// then STREAM.
		start(station(AD, NEWS_1, NEWS_2));
		AudioServiceController controller = controller();
		controller.playRadio();
		idle(150);
		assertEquals(AD, controller.getCurrentServiceUrl());
		assertTrue(controller.getStateController().isProcessingPreRollAudio());
		assertTrue(controller.isRadioPlaying());
		// 2250 ms in, the ad is over and the first news item plays; the preroll flag has cleared
		// and the breaking-news flag is set.
		idle(2100);
		assertEquals(NEWS_1, controller.getCurrentServiceUrl());
		assertFalse(controller.getStateController().isProcessingPreRollAudio());
		assertTrue(controller.getStateController().isProcessingBreakingNews());
		// while news play, the UI state is sent again every second
		int playBroadcasts = count("PlayRadio");
		idle(1000);
		assertEquals(playBroadcasts + 1, count("PlayRadio"));
		idle(1000);
		// At 2250 + 1000 + 1000 ms the second news item has taken over.
		assertEquals(NEWS_2, controller.getCurrentServiceUrl());
		idle(2200);
		assertEquals(STREAM, controller.getCurrentServiceUrl());
		assertFalse(controller.getStateController().isProcessingBreakingNews());
		// Once the stream plays, no broadcast at all is sent for three seconds, which shows the
		// per-second resend ended with the news.
		int broadcasts = broadcasts().size();
		idle(3000);
		assertEquals(broadcasts, broadcasts().size());

		controller.pauseRadio();
		idle(10);
		assertTrue(controller.isRadioStopped());
		assertEquals("PauseRadio", broadcasts().get(broadcasts().size() - 1));
		// A new play after a pause starts again from the ad, not from the stream.
		controller.playRadio();
		assertEquals(AD, controller.getCurrentServiceUrl());
	}

	@Test
	public void withoutAStationProfileRadioShowsStopped() throws Exception {
		// With no station profile, a play request only sends a single PauseRadio, and the raw
		// state stays 0.
		start(null);
		controller().playRadio();
		assertEquals(0, controller().getRawAudioServiceState());
		assertEquals("[PauseRadio]", broadcasts().toString());
	}

	@Test
	public void anEpisodeInterruptsTheStreamWhichPlaysAgainAfterIt() throws Exception {
		start(station(null));
		AudioUiController ui = get(AudioUiController.class);
		ui.onPlayRadio();
		idle(150);
		// The interrupt flag is set by the episode call itself, before any time passes; once the
		// episode ends, the stream plays again without a new play call.
		ui.onPlayEpisode("episode", EPISODE, null);
		assertTrue(controller().isStreamInterrupt());
		idle(150);
		assertTrue(controller().isEpisodePlaying());
		idle(2000);
		assertEquals(STREAM, controller().getCurrentServiceUrl());
		assertTrue(controller().isRadioPlaying());
	}

	@Test
	public void aStreamThatDropsIsReconnectedOnce() throws Exception {
		// The stream is set to fail 500 ms into playback.
		audio(STREAM, 3600000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		start(station(null));
		controller().playRadio();
		idle(700);
		assertTrue(controller().isRadioPlaying());
		// By 700 ms the drop has been handled by one reconnect, and the radio plays again.
		assertEquals(1, count("ReconnectedStream"));
		// Once the source is unreachable, 500 ms later the radio no longer plays, and the
		// reconnect count is still 1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("gone"));
		idle(500);
		assertFalse(controller().isRadioPlaying());
		assertEquals(1, count("ReconnectedStream"));
	}

	@Test
	public void anAlarmPreparesPlaysOnceAndGoesOnToTheRadio() throws Exception {
		start(station(null));
		AudioUiController ui = get(AudioUiController.class);
		AtomicInteger prepared = new AtomicInteger();
		// The counter records each prepared callback; the first one arrives within 150 ms.
		ui.prepareAlarm("/sdcard/alarm.mp3", false, prepared::incrementAndGet);
		idle(150);
		assertEquals(1, prepared.get());
		ui.setAlarmVolume(0.5f);
		// setAlarmVolume reaches the current player, whose left volume then reads 0.5.
		assertEquals(0.5f, playerShadow.getLeftVolume(), 0);
		ui.playAlarmOnce();
		// Right after playAlarmOnce the raw context reads 7 and the raw state 1; about two seconds
		// later the radio stream plays.
		assertEquals(7, controller().getRawAudioServiceContext());
		assertEquals(1, controller().getRawAudioServiceState());
		idle(2100);
		assertEquals(STREAM, controller().getCurrentServiceUrl());

		ui.prepareAlarm("/sdcard/alarm.mp3", false, prepared::incrementAndGet);
		idle(150);
		// The looping alarm still reads state 1 after five seconds; stopping it, then shutting it
		// down, moves the raw state to 3 and then to 0, and the radio stays stopped.
		ui.playAlarmLoop();
		idle(5000);
		assertEquals(1, controller().getRawAudioServiceState());
		ui.stopPlayAlarm();
		assertEquals(3, controller().getRawAudioServiceState());
		ui.shutdownAlarm();
		assertEquals(0, controller().getRawAudioServiceState());
		idle(500);
		assertTrue(ui.isRadioStopped());

		// an alarm sound that fails goes on to the radio too
		ui.prepareAlarm("missing.mp3", true, prepared::incrementAndGet);
		idle(150);
		// The failing alarm still fires the prepared callback, so the count becomes 2, and the
		// radio plays.
		assertEquals(2, prepared.get());
		assertTrue(controller().isRadioPlaying());
	}

	@Test
	public void aCallPausesWhatPlaysAndResumesItAfterwards() throws Exception {
		start(station(AD, NEWS_1));
		AudioServiceController controller = controller();
		// The listener under test is the one the controller passed in its last audio focus
		// request, read from the audio manager's shadow.
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		controller.changeEpisodeUrl("episode", EPISODE, null);
		controller.playEpisode();
		idle(1150);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		// A transient loss pauses the episode; a gain five seconds later resumes it. The
		// broadcasts show the pause and the resume after the buffering and play broadcasts.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(3, controller.getRawAudioServiceState());
		idle(5000);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(10);
		assertTrue(controller.isEpisodePlaying());
		assertEquals("[BufferingEpisode, PlayEpisode, PauseEpisode, ResumeEpisode]", broadcasts().toString());

		// the ad is finished by the call, and the radio goes on with the news
		controller.playRadio();
		idle(150);
		// Both focus changes come 150 ms into the ad, with no time between them.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(150);
		assertEquals(NEWS_1, controller.getCurrentServiceUrl());
		idle(2100);
		// the stream stops for the call and plays again after it
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// The stream stops at the loss itself, before any time passes.
		assertFalse(controller.isRadioPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		idle(150);
		assertEquals(STREAM, controller.getCurrentServiceUrl());
		assertTrue(controller.isRadioPlaying());
	}

	@Test
	public void volumeReadyListenersAndDispose() throws Exception {
		AudioServiceController controller = controller();
		AtomicInteger ready = new AtomicInteger();
		// The ready callback, posted through a main-looper handler, does not run before the
		// service starts and runs exactly once after start(null).
		controller.isReadyAsync(ready::incrementAndGet, new Handler(Looper.getMainLooper()));
		assertEquals(0, ready.get());
		start(null);
		assertEquals(1, ready.get());

		// With a maximum of 15, volume 5 gives 5 * 100 / 15 = 33.3, read as 33.
		controller.setVolume(5);
		assertEquals(5, controller.getVolume());
		assertEquals(15, controller.getMaxVolume());
		assertEquals(33, controller.getVolumePercent());

		// Disposing the object manager marks the media service unavailable and leaves one fewer
		// registered broadcast receiver.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		get(ObjectManager.class).dispose();
		assertFalse(controller.getRawIsMediaServiceAvailable());
		assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
	}
}
