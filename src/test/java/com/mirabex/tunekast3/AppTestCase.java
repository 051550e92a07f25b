/*
 * Base of the Robolectric tests. Before each test, it makes every MediaPlayer take its length from
 * the audio map, and it records the latest player that was created. The helpers store a station
 * profile, start the launcher activity, advance the paused main looper, read the app's Guice
 * objects and list the broadcast actions that were sent. After a test that started the app,
 * ObjectManager is disposed.
 */
package com.mirabex.tunekast3;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.SystemClock;

import com.mirabex.tunekast3.activities.BaseExtendedActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host side of the tests: the media player plays any audio for 2 s (the stream for an hour), and
 * the app is started from its launcher, BaseExtendedActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * The shadow player only looks these addresses up in the audio map; it never reads them.
	 */
	protected static final String STREAM = "http://radio.test/stream";
	protected static final String AD = "http://radio.test/ad";
	protected static final String NEWS_1 = "http://radio.test/news1";
	protected static final String NEWS_2 = "http://radio.test/news2";

	protected Application app;
	protected MediaPlayer player;
	protected ShadowMediaPlayer playerShadow;
	/**
	 * Keys are DataSource values, so an address matches only when the app sets exactly this
	 * string.
	 */
	protected final Map<DataSource, ShadowMediaPlayer.MediaInfo> audio = new HashMap<DataSource, ShadowMediaPlayer.MediaInfo>();
	/**
	 * These are used only to tell whether any app was started in this test.
	 */
	private final List<ActivityController<BaseExtendedActivity>> started = new ArrayList<ActivityController<BaseExtendedActivity>>();

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// The map is read at lookup time, so audio() calls made after setup still apply to players
		// prepared later.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
				audio.getOrDefault(dataSource, new ShadowMediaPlayer.MediaInfo(2000, 100)));
		// Each new player overwrites these two fields, so they always refer to the last one
		// created.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
			player = mediaPlayer;
			playerShadow = shadow;
		});
		// 3600000 ms is one hour, long enough that the stream never ends during a test.
		audio(STREAM, 3600000);
	}

	@After
	public void stopApp() {
		// This static shadow flag would otherwise carry over into the next test.
		ShadowView.setUseRealViewAnimations(false);
		// Disposing happens only after start(), which is when the app has set its objects up.
		if (!started.isEmpty()) {
			get(ObjectManager.class).dispose();
		}
	}

	protected ShadowMediaPlayer.MediaInfo audio(String url, int duration) {
		// The second argument is a 100 ms preparation delay.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(duration, 100);
		audio.put(DataSource.toDataSource(url), info);
		return info;
	}

	protected static StationProfile station(String ad, String... news) {
		// The profile has no logo address or logo MD5.
		return new StationProfile(STREAM, ad, Arrays.asList(news), null, null, "http://radio.test/");
	}

	/** Stores the profile (when not null) and starts the app. */
	protected BaseExtendedActivity start(StationProfile profile) throws Exception {
		// With null, nothing is stored, so the app reads whatever profile an earlier start stored,
		// if any.
		if (profile != null) {
			get(StorageDAO.class).storeData(profile);
		}
		ActivityController<BaseExtendedActivity> controller = Robolectric.buildActivity(BaseExtendedActivity.class).setup();
		started.add(controller);
		// 400 ms of virtual time lets the work that the app posts at startup run before the
		// activity is returned.
		idle(400);
		return controller.get();
	}

	/** The GPS provider's last known location; none when latitude is null. */
	protected void setLastKnownLocation(Double latitude, double longitude) {
		Location location = null;
		if (latitude != null) {
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			// Using the current time makes LocationProvider prefer this fix over any older one.
			location.setTime(System.currentTimeMillis());
		}
		// A null location clears the GPS provider's fix.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	protected <T> T get(Class<T> type) {
		// This is the app's own injector, so singletons are the same instances the app uses.
		return RoboGuice.getInjector(app).getInstance(type);
	}

	protected AudioServiceController controller() {
		return get(AudioServiceController.class);
	}

	protected static void idle(long millis) {
		// Only the looper's clock moves, so threads doing real work are not waited for.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits up to 10 s of real time for work on other threads, running the main looper meanwhile. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10000 ms of real time, and the condition is polled every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		// After the deadline the condition is checked once more, and the test fails if it still
		// does not hold.
		assertTrue(condition.getAsBoolean());
	}

	protected List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Stripping the controller prefix gives short names such as "PlayRadio"; other actions
			// stay whole.
			actions.add(intent.getAction().replace("com.mirabex.WTLNAMAudioUiController.", ""));
		}
		return actions;
	}

	protected static long now() {
		// This is Robolectric's uptime, which idle() advances; touch events are timed on this
		// clock.
		return SystemClock.uptimeMillis();
	}
}
