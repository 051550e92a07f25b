package com.mirabex.tunekast3.broadcastfilters;

import android.media.MediaPlayer;

import com.mirabex.tunekast3.AppTestCase;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.mirabex.weather.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MediaServiceFiltersTest extends AppTestCase {

	private static final String EPISODE = "http://radio.test/episode";
	private static final String PREROLL = "http://radio.test/preroll";

	private void fails(String url) {
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
	}

	private String lastBroadcast() {
		return broadcasts().get(broadcasts().size() - 1);
	}

	@Test
	public void adBeforeStreamByStopContext() throws Exception {
		start(station(AD, NEWS_1));
		AudioServiceController controller = controller();
		controller.playRadio();
		idle(150);
		// stopped by the user: paused, nothing more plays
		controller.pauseRadio();
		idle(10);
		assertEquals("PauseRadio", lastBroadcast());
		assertFalse(controller.getStateController().isProcessingPreRollAudio());
		assertFalse(controller.isStreamInterrupt());
		assertEquals(0, controller.getRawAudioServiceState());

		// interrupted by an episode: the stream, not the news, plays after it
		controller.playRadio();
		idle(150);
		controller.changeEpisodeUrl("episode", EPISODE, null);
		controller.playEpisode();
		assertTrue(controller.isStreamInterrupt());
		assertFalse(controller.getStateController().isProcessingPreRollAudio());
		idle(2200);
		assertEquals(STREAM, controller.getCurrentServiceUrl());

		// an ad that fails goes on to the news
		controller.pauseRadio();
		fails(AD);
		controller.playRadio();
		assertEquals(NEWS_1, controller.getCurrentServiceUrl());
	}

	@Test
	public void breakingNewsByStopContext() throws Exception {
		start(station(null, NEWS_1, NEWS_2));
		AudioServiceController controller = controller();
		// an item that fails goes on to the next
		fails(NEWS_1);
		controller.playRadio();
		assertEquals(NEWS_2, controller.getCurrentServiceUrl());
		assertTrue(controller.getStateController().isProcessingBreakingNews());

		// interrupted: news end, no more periodic updates, and the stream plays after the episode
		idle(150);
		controller.changeEpisodeUrl("episode", EPISODE, null);
		controller.playEpisode();
		assertTrue(controller.isStreamInterrupt());
		assertFalse(controller.getStateController().isProcessingBreakingNews());
		idle(2200);
		assertEquals(STREAM, controller.getCurrentServiceUrl());
		assertFalse(broadcasts().subList(broadcasts().size() - 4, broadcasts().size()).contains("BufferingEpisode"));
	}

	@Test
	public void episodePrerollStates() throws Exception {
		audio(EPISODE, 600000);
		start(null);
		AudioServiceController controller = controller();
		// a preroll that fails still leads to the episode
		fails(PREROLL);
		controller.changeEpisodeUrl("episode", EPISODE, PREROLL);
		controller.playEpisode();
		assertEquals(5, controller.getEpisodeInfo().getPrerollRequest());
		assertEquals(EPISODE, controller.getCurrentServiceUrl());
		idle(5150);
		// after the preroll, a pause saves the position, and a play after a stop resumes there
		controller.pauseEpisode();
		int saved = controller.getEpisodePosition();
		controller.stopEpisode();
		assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
		controller.playEpisode();
		idle(150);
		assertEquals(saved + 50, controller.getEpisodePosition());

		// an episode that ends without an interrupted stream waits for the user
		idle(600000);
		assertEquals("", controller.getMediaServiceFacade().getEpisodeAudioUrl());
		assertEquals(0, controller.getRawAudioServiceState());
	}

	private static class RecordingListener implements WeatherAudioListener {
		final List<String> heard = new ArrayList<String>();

		public void setStoredAudioServiceState(Object state) {
			heard.add("state " + state);
		}

		public void onFailReceiveWeather() {
			heard.add("no weather");
		}

		public void onFailReceiveLocation() {
			heard.add("no location");
		}

		public void onAudioStopped() {
			heard.add("stopped");
		}

		public void onErrorFromService(String errorString) {
			heard.add(errorString);
		}
	}

	@Test
	public void weatherPartsInOrderWithTheirErrors() throws Exception {
		HttpServer weatherService = WeatherServer.start(18093);
		try {
			start(station(null));
			AudioServiceController controller = controller();
			RecordingListener listener = new RecordingListener();
			controller.startWeatherAudio(listener);
			assertEquals("[no location]", listener.heard.toString());

			setLastKnownLocation(40.7, -74.0);
			String parts = "http://localhost:18093/audio/";
			// the lead fails: flagged, and the forecast plays; the forecast fails: flagged, and the weather ends
			fails(parts + "lead.wav");
			audio(parts + "forecast.wav?lat=40.7&lon=-74.0", 2000).scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			listener.heard.clear();
			controller.startWeatherAudio(listener);
			waitFor(controller::isWeatherAudioPlay);
			assertTrue(controller.getWeatherAudio().isLeadAudioPlayError());
			assertTrue(controller.getCurrentServiceUrl().startsWith(parts + "forecast.wav"));
			idle(700);
			assertTrue(controller.getWeatherAudio().isForecastAudioPlayError());
			assertFalse(controller.getWeatherAudio().isPreRollAudioStarted());
			assertEquals("[state null, stopped, state null]", listener.heard.toString());

			// (the lead still fails) interrupted during the forecast: ends unflagged, and what interrupted it keeps playing
			audio(parts + "forecast.wav?lat=40.7&lon=-74.0", 2000);
			listener.heard.clear();
			controller.startWeatherAudio(listener);
			waitFor(controller::isWeatherAudioPlay);
			idle(150);
			assertTrue(controller.getCurrentServiceUrl().startsWith(parts + "forecast.wav"));
			controller.playRadio();
			idle(150);
			assertFalse(controller.getWeatherAudio().isForecastAudioPlayError());
			assertEquals("[state null, stopped, state null]", listener.heard.toString());
			assertEquals(STREAM, controller.getCurrentServiceUrl());
			assertTrue(controller.isRadioPlaying());
		} finally {
			weatherService.stop(0);
		}
	}
}
