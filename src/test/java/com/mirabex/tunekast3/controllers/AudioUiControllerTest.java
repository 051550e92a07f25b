/*
 * Builds the radio and episode player layouts in plain activities and binds them through the UI
 * controller. The tests then check both directions: clicks, touches, seek-bar moves and broadcasts
 * drive playback, and playback state drives which layouts and icons the views show. Helpers show a
 * layout, read a view's visibility, click with a short idle afterwards, and read the app's newest
 * broadcast intent. The episode test also follows preroll requests, saved positions, several views
 * of one or two episodes, and the position timer thread that ends on dispose.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTestCase;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioUiControllerTest extends AppTestCase {

	private static final String EPISODE_1 = "http://radio.test/episode1";
	private static final String EPISODE_2 = "http://radio.test/episode2";
	private static final String PREROLL = "http://radio.test/preroll";

	/**
	 * Builds and sets up a new activity on each call, so every view in a test has its own
	 * activity; the group returned is the inflated layout's root, the first child of the content
	 * frame.
	 */
	private ViewGroup show(int layout) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(layout);
		idle(10);
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Robolectric's animation runner would run the clock on through the endless buffering and playing animations. */
	private static void realViewAnimations() {
		ShadowView.setUseRealViewAnimations(true);
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as false.
	 */
	private static boolean visible(View player, int id) {
		return player.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void click(View player, int id) {
		player.findViewById(id).performClick();
		// The 10 ms idle after each click lets work posted by the click run before the test checks
		// anything.
		idle(10);
	}

	/**
	 * Reads the newest intent from the app's record of sent broadcasts.
	 */
	private Intent lastBroadcast() {
		return shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
	}

	@Test
	public void radioPlayerViewFollowsAndDrivesTheRadio() throws Exception {
		realViewAnimations();
		// An 8 by 8 PNG written to the files dir serves as the station logo through a file URL, so
		// loading the logo needs no network.
		File logo = new File(app.getFilesDir(), "logo.png");
		FileOutputStream out = new FileOutputStream(logo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		start(new StationProfile(STREAM, null, Collections.<String>emptyList(), "file://" + logo, null, "http://radio.test/"));
		AudioUiController ui = get(AudioUiController.class);
		ViewGroup player = show(R.layout.radio_player);
		ui.addRadioPlayerView(player, player);
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

		// The first click on the pause button shows the loading layout.
		click(player, R.id.pause_image_button);
		assertTrue(visible(player, R.id.loading_view_layout));
		// A buffer percent of 130 is shown as 100%, so values above 100 are capped in the text.
		app.sendBroadcast(new Intent(AudioUiController.BUFFERING_STREAM_PERCENT).putExtra(MediaPlayerService.BUFFER_PERCENT, 130));
		idle(10);
		assertEquals("100%", ((TextView) player.findViewById(R.id.buffering_text_view)).getText().toString());
		// 150 ms later the play layout shows; clicking its button brings back the pause layout and
		// leaves the radio stopped.
		idle(150);
		assertTrue(visible(player, R.id.play_view_layout));
		click(player, R.id.play_image_button);
		assertTrue(visible(player, R.id.pause_view_layout));
		assertTrue(ui.isRadioStopped());

		// Muting from the bottom bar sets the music volume to 0, and the volume bar's mute button
		// restores the 6 set before.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		click(player, R.id.bottom_mute_image_view);
		assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		click(player, R.id.volume_bar_mute_image_view);
		assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		((SeekBar) player.findViewById(R.id.volume_bar_player_seekbar)).setProgress(7);
		// Seek bar progress 7 becomes the stream volume; the percent text is 7 * 100 / 15 = 46.7,
		// shown as 46%.
		assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("46%", ((TextView) player.findViewById(R.id.bottom_volume_menu_text_view)).getText().toString());

		// The menu and share clicks each send a broadcast whose menu extra names the item.
		click(player, R.id.menu_image_view);
		assertEquals("Open menu", lastBroadcast().getStringExtra("com.mirabex.WTLNAM.menuItemExtras"));
		click(player, R.id.bottom_share_image_view);
		assertEquals("Share", lastBroadcast().getStringExtra("com.mirabex.WTLNAM.menuItemExtras"));

		// The logo loads off the main thread, so the test waits until the image view holds a
		// bitmap before clicking it; the click's broadcast carries the station's site URL.
		waitFor(() -> ((ImageView) player.findViewById(R.id.station_image_view)).getDrawable() instanceof BitmapDrawable);
		click(player, R.id.station_image_view);
		assertEquals("http://radio.test/", lastBroadcast().getStringExtra("action_url"));

		// After removal the view still shows the pause layout when the radio plays, so it no
		// longer follows state.
		ui.removeRadioPlayerView(player);
		ui.onPlayRadio();
		idle(200);
		assertTrue(visible(player, R.id.pause_view_layout));
	}

	@Test
	public void volumeMenuClosesItselfAndReconnectionIsTold() throws Exception {
		start(null);
		AudioUiController ui = get(AudioUiController.class);
		ViewGroup player = show(R.layout.radio_player);
		ui.addRadioPlayerView(player, player);

		// Opening the volume menu shows both the bar and a clickable layer over the player.
		click(player, R.id.bottom_volume_menu_image_view);
		assertTrue(visible(player, R.id.volume_bar_layout));
		assertTrue(visible(player, R.id.main_volume_menu_clickable));
		// the countdown starts once the bar has slid in
		idle(400);
		// The bar hides itself no sooner than 4900 ms after this moment, and the clickable layer
		// goes with it.
		long opened = System.currentTimeMillis();
		waitFor(() -> !visible(player, R.id.volume_bar_layout));
		assertTrue(System.currentTimeMillis() - opened >= 4900);
		assertFalse(visible(player, R.id.main_volume_menu_clickable));

		// The reconnect broadcast makes the controller open an alert dialog with a fixed message.
		app.sendBroadcast(new Intent(AudioUiController.RECONNECTED_STREAM));
		idle(10);
		assertEquals("The stream was reconnected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void episodePlayerViewPlaysPrerollThenEpisodeAndKeepsPositions() throws Exception {
		realViewAnimations();
		audio(EPISODE_1, 600000);
		audio(EPISODE_2, 600000);
		start(null);
		AudioUiController ui = get(AudioUiController.class);
		AudioServiceController controller = controller();
		ViewGroup player = show(R.layout.episode_player);
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.episode_seekbar);
		ui.addEpisodePlayerView(player, "e1", EPISODE_1, PREROLL, false);
		// The seek bar stays disabled while the preroll plays and is enabled only once the episode
		// itself plays.
		assertFalse(seekBar.isEnabled());

		click(player, R.id.episode_button_frame_layout);
		idle(150);
		// 150 ms after the click the preroll plays and the request reads 4; 2100 ms later it reads
		// 5, the episode plays, and the bar takes the episode's 600000 ms length as its maximum.
		assertEquals(PREROLL, controller.getCurrentServiceUrl());
		assertEquals(4, controller.getEpisodeInfo().getPrerollRequest());
		idle(2100);
		assertEquals(5, controller.getEpisodeInfo().getPrerollRequest());
		assertTrue(seekBar.isEnabled());
		assertEquals(EPISODE_1, controller.getCurrentServiceUrl());
		assertTrue(controller.isEpisodePlaying());
		assertEquals(600000, seekBar.getMax());
		assertTrue(visible(player, R.id.episode_pause_image_view));

		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(player(), "mOnBufferingUpdateListener"))
				.onBufferingUpdate(player(), 40);
		idle(10);
		// 40 % of the 600000 ms bar
		assertEquals(240000, seekBar.getSecondaryProgress());

		// Moving the bar and then ending the touch seeks the episode; the wait ends once the
		// position reaches 100000.
		seekBar.setProgress(100000);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		waitFor(() -> controller.getEpisodePosition() >= 100000);
		View forward = player.findViewById(R.id.episode_forward_button);
		TextView startTime = (TextView) player.findViewById(R.id.episode_start_time_textview);
		String before = startTime.getText().toString();
		// Holding the forward button moves the position; the test waits for the start-time text to
		// change before releasing, then expects at least 130000, which is 30000 past the seek.
		forward.dispatchTouchEvent(MotionEvent.obtain(now(), now(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> !startTime.getText().toString().equals(before));
		forward.dispatchTouchEvent(MotionEvent.obtain(now(), now(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle(10);
		assertTrue(controller.getEpisodePosition() >= 130000);

		// A click while playing pauses, giving raw state 3 and the play icon; a second click
		// resumes.
		click(player, R.id.episode_button_frame_layout);
		assertEquals(3, controller.getRawAudioServiceState());
		assertTrue(visible(player, R.id.episode_play_image_view));
		click(player, R.id.episode_button_frame_layout);
		assertTrue(controller.isEpisodePlaying());

		// a view of the playing episode is bound to it; one of another episode switches on its click
		ViewGroup again = show(R.layout.episode_player);
		// A view bound to the playing episode takes its 600000 maximum at once, while a view of
		// another episode shows 0 until that episode plays.
		ui.addEpisodePlayerView(again, "e1", EPISODE_1, PREROLL, false);
		assertEquals(600000, ((SeekBar) again.findViewById(R.id.episode_seekbar)).getMax());
		ViewGroup other = show(R.layout.episode_player);
		ui.addEpisodePlayerView(other, "e2", EPISODE_2, null, false);
		assertEquals(0, ((SeekBar) other.findViewById(R.id.episode_seekbar)).getMax());
		int position = controller.getEpisodePosition();
		// Clicking the other view switches playback to the second episode.
		click(other, R.id.episode_button_frame_layout);
		idle(150);
		assertEquals(EPISODE_2, controller.getCurrentServiceUrl());

		// Playing the first episode again runs its preroll first, then resumes at or past the
		// position saved before the switch.
		ui.onPlayEpisode("e1", EPISODE_1, PREROLL);
		idle(150);
		assertEquals(PREROLL, controller.getCurrentServiceUrl());
		idle(2100);
		assertTrue(controller.getEpisodePosition() >= position);
		// After stopEpisode the UI reports the episode as stopped.
		ui.stopEpisode();
		assertTrue(ui.isEpisodeStopped());

		// disposed while an episode plays: its position timer ends
		ui.onPlayEpisode("e2", EPISODE_2, null);
		idle(150);
		assertTrue(controller.isEpisodePlaying());
		// The position timer is found by its thread name; after dispose the test waits for that
		// thread to be gone.
		assertTrue(timerRuns("UpdateProgressUpdateTimer"));
		ui.dispose();
		waitFor(() -> !timerRuns("UpdateProgressUpdateTimer"));
	}

	private static boolean timerRuns(String name) {
		// Scans the names of all live threads, so a thread that has ended no longer matches.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(name));
	}

	private MediaPlayer player() {
		// Fails the test if there is no current player before returning it.
		assertNotNull(player);
		return player;
	}
}
