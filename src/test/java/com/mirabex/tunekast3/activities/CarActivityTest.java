/*
 * Tests car mode, which runs as the current child of BaseExtendedActivity's LocalActivityManager.
 * It covers sizing from the screen width, the status label following player broadcasts, tapping to
 * toggle the radio, dragging sideways to set the volume, double tapping for weather with its error
 * dialogs, the GPS dialogs and the exit. Touches are sent to the background view, timed on the
 * looper's uptime clock.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.AppTestCase;
import com.mirabex.tunekast3.R;
import com.mirabex.weather.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarActivityTest extends AppTestCase {

	private CarActivity car;

	private CarActivity openCarMode(BaseExtendedActivity group) {
		// After start, the car screen is the group's current child; it is kept for the label and
		// touch helpers.
		car = (CarActivity) group.getLocalActivityManager().getCurrentActivity();
		return car;
	}

	private String label() {
		return ((TextView) car.findViewById(R.id.car_mode_status_label)).getText().toString();
	}

	private void touch(int action, float x, long downTime) {
		// The arguments are down time, event time, action, x, y and meta state; y stays at 100, so
		// only x varies.
		car.findViewById(R.id.car_mode_background).dispatchTouchEvent(MotionEvent.obtain(downTime, now(), action, x, 100, 0));
	}

	private void tap() {
		long down = now();
		touch(MotionEvent.ACTION_DOWN, 100, down);
		// Down and up fall at the same point and time, so this reads as a tap with no movement.
		touch(MotionEvent.ACTION_UP, 100, down);
	}

	private void doubleTap() {
		tap();
		// The taps are 60 ms apart, inside the platform's 300 ms double-tap timeout. The 400 ms
		// afterwards lets that window close.
		idle(60);
		tap();
		idle(400);
	}

	private static void clickDialogButton(int button) {
		// getButton works only on a dialog that has been shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(10);
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * The w640dp qualifier gives a 640 dp wide screen. The asserted sizes are the layout's sizes
	 * times widthPixels / ui_default_width, applied once.
	 */
	@Test
	@Config(qualifiers = "w640dp")
	public void opensSizedFromTheWidthAndShowsTheControllersState() throws Exception {
		openCarMode(start(station(null)));
		View exit = car.findViewById(R.id.car_mode_exit);
		assertEquals(128, exit.getLayoutParams().width);
		assertEquals(64, exit.getLayoutParams().height);
		// set up on create and again after the slide-in, scaled once
		assertEquals(128, car.findViewById(R.id.car_mode_background_play).getLayoutParams().width);
		assertEquals(128, car.findViewById(R.id.car_mode_background_weather).getLayoutParams().height);
		assertEquals("Connecting…", label());

		// The radio is started before a second start, so the new car screen must show the
		// controller's current state rather than wait for a broadcast.
		controller().playRadio();
		idle(400);
		// Passing null keeps the profile stored by the first start.
		openCarMode(start(null));
		assertEquals("Playing", label());
	}

	@Test
	public void statusFollowsThePlayerBroadcasts() throws Exception {
		openCarMode(start(null));
		// Each player action is paired with the label it should give; ResumeEpisode shows
		// "Connecting…", not "Playing".
		String[][] expected = { { "BufferingRadio", "Connecting…" }, { "PlayRadio", "Playing" }, { "PauseRadio", "Stopped" },
				{ "BufferingEpisodePercent", "Connecting…" }, { "PlayEpisode", "Playing" }, { "PauseEpisode", "Stopped" },
				{ "ResumeEpisode", "Connecting…" }, { "StoppedEpisode", "Stopped" }, { "BufferingEpisode", "Connecting…" } };
		for (String[] pair : expected) {
			app.sendBroadcast(new Intent("com.mirabex.WTLNAMAudioUiController." + pair[0]));
			idle(10);
			// The action is the assertion message, so a failure names the broadcast that caused
			// it.
			assertEquals(pair[0], pair[1], label());
		}
		app.sendBroadcast(new Intent("com.mirabex.WTLNAMAudioUiController.ReconnectedStream"));
		idle(10);
		assertEquals("Connecting…", label());
		// This is the big toast with its own TextView, so the text is read from that view.
		assertEquals("The stream was reconnected", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void tapTogglesTheRadio() throws Exception {
		openCarMode(start(station(null)));
		tap();
		// 500 ms is well past the 100 ms preparation delay, so the stream is playing.
		idle(500);
		assertTrue(controller().isRadioPlaying());
		assertEquals(STREAM, controller().getCurrentServiceUrl());
		assertEquals("Playing", label());
		tap();
		idle(500);
		assertFalse(controller().isRadioPlaying());
		assertEquals("Stopped", label());
	}

	@Test
	public void horizontalScrollSetsTheVolumeInProportionToTheWidth() throws Exception {
		openCarMode(start(null));
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The volume starts at 2.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		long down = now();
		touch(MotionEvent.ACTION_DOWN, 100, down);
		// half the 320 px width to the right: half the maximum of 15 more
		touch(MotionEvent.ACTION_MOVE, 260, down);
		touch(MotionEvent.ACTION_UP, 260, down);
		// 2 + 15 × 160 / 320 = 9.5, kept as 9.
		assertEquals(9, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		// a slow drag back: sixteen moves of 10 px, each less than a step on its own
		down = now();
		touch(MotionEvent.ACTION_DOWN, 260, down);
		// The moves go to 250, 240 and so on down to 100, 160 px in all, and the volume returns to
		// 2.
		for (int x = 250; x >= 100; x -= 10) {
			touch(MotionEvent.ACTION_MOVE, x, down);
		}
		touch(MotionEvent.ACTION_UP, 100, down);
		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private void setLocation(boolean gpsAllowed, boolean providerEnabled, Double latitude, double longitude) {
		// commit writes at once, so the setting is in place before the double tap reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gps_enabled", gpsAllowed).commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, providerEnabled);
		setLastKnownLocation(latitude, longitude);
	}

	@Test
	public void doubleTapExplainsWhyTheWeatherCantPlay() throws Exception {
		openCarMode(start(station(null)));
		// Each case breaks one condition and keeps the others fine: first the stored permission,
		// then the provider, then the fix.
		setLocation(false, true, 40.7, -74.0);
		doubleTap();
		assertEquals("Using your location is not allowed", dialogMessage());

		setLocation(true, false, 40.7, -74.0);
		doubleTap();
		assertEquals("Location services are turned off", dialogMessage());

		setLocation(true, true, null, 0);
		doubleTap();
		assertEquals("Your location is not known yet", dialogMessage());

		// the weather service is down
		setLocation(true, true, 40.7, -74.0);
		doubleTap();
		// No server is started in this test, and the request finishes off the main thread, hence
		// waitFor.
		waitFor(() -> "The weather service is unavailable".equals(dialogMessage()));
		assertFalse(controller().isWeatherAudioPlay());
	}

	@Test
	public void doubleTapPlaysTheWeatherThenWhatWasPlaying() throws Exception {
		// This server answers weather requests on port 18093 for this test only; finally frees the
		// port for later tests.
		HttpServer weatherService = WeatherServer.start(18093);
		try {
			openCarMode(start(station(null)));
			setLocation(true, true, 51.5, -0.1);
			doubleTap();
			// For this location the server gives no weather, which shows up as a dialog.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("No weather for your location", dialogMessage());

			controller().playRadio();
			idle(400);
			setLocation(true, true, 40.7, -74.0);
			doubleTap();
			waitFor(() -> controller().isWeatherAudioPlay());
			assertTrue(controller().getCurrentServiceUrl().endsWith("/audio/lead.wav"));
			// While the weather plays, the radio is reported as stopped.
			assertEquals("Stopped", label());
			// 2200 ms exceeds the default 2000 ms length plus the 100 ms preparation delay, so
			// each part ends and the next one starts.
			idle(2200);
			assertTrue(controller().getCurrentServiceUrl().contains("/audio/forecast.wav?lat=40.7&lon=-74.0"));
			idle(2200);
			assertTrue(controller().getCurrentServiceUrl().endsWith("/audio/preroll.wav"));
			idle(2200);
			// After the pre-roll, the stored state is restored and the radio plays again.
			assertFalse(controller().isWeatherAudioPlay());
			assertEquals(STREAM, controller().getCurrentServiceUrl());
			assertTrue(controller().isRadioPlaying());
		} finally {
			weatherService.stop(0);
		}
	}

	@Test
	public void gpsDialogsStoreTheAnswerAndOpenTheSettings() throws Exception {
		openCarMode(start(null));
		final AtomicInteger yes = new AtomicInteger(), no = new AtomicInteger();
		Runnable onYes = yes::incrementAndGet, onNo = no::incrementAndGet;

		car.showEnableGPSDialog(onYes, onNo);
		// The dialog's answers, as asserted: negative stores true and calls onNo, positive stores
		// false and calls onYes, and cancel stores false and calls onNo.
		clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(car.preferences.getBoolean("gps_enabled", false));
		car.showEnableGPSDialog(onYes, onNo);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(car.preferences.getBoolean("gps_enabled", true));
		// The setting is reset to true, so that the cancel case has to change it.
		car.preferences.edit().putBoolean("gps_enabled", true).commit();
		car.showEnableGPSDialog(onYes, onNo);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(10);
		assertFalse(car.preferences.getBoolean("gps_enabled", true));
		assertEquals(1, yes.get());
		assertEquals(2, no.get());

		car.showGPSSettingsDialog();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// With this check on, starting an activity that nothing resolves throws
		// ActivityNotFoundException, so launchGPSOptions returns false.
		shadowOf(app).checkActivities(true);
		car.showGPSSettingsDialog();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The location settings could not be opened", dialogMessage());
	}

	@Test
	public void exitSlidesOutOnceAndClosesTheApp() throws Exception {
		BaseExtendedActivity group = start(null);
		openCarMode(group);
		View exit = car.findViewById(R.id.car_mode_exit);
		exit.performClick();
		// A second click during the slide-out must not start a second exit.
		exit.performClick();
		assertFalse(group.isFinishing());
		// 400 ms lets the slide-out end, and car mode and its group close.
		idle(400);
		assertTrue(car.isDestroyed());
		assertTrue(group.isFinishing());
		assertNull(group.getLocalActivityManager().getCurrentActivity());
		Intent closed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.mirabex.WTLNAM.actionCarModeClosed", closed.getAction());
		assertEquals("CarMode", closed.getStringExtra("EXTRA_CAR_MODE_TYPE"));
		// Two clicks still send only one closed broadcast.
		assertEquals(1, broadcasts().stream().filter(action -> action.endsWith("actionCarModeClosed")).count());
	}
}
