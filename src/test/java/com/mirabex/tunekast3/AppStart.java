/*
 * Runs the app in Robolectric from whatever activity the package resolves for MAIN and LAUNCHER.
 * Native graphics mode makes drawing the decor view produce real pixels. The media shadow reports
 * the same length for any source. The main looper is advanced two seconds of virtual time, then
 * the view tree is walked for visible texts and drawn into a PNG.
 */
package com.mirabex.tunekast3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.weather.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start of the app (README), not a test: runs the launcher activity that the manifest
 * names, with the weather stand-in running and the media player taking any audio, lets car mode
 * open, prints its texts and saves a screenshot to target/car-mode.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The returned JDK HttpServer listens on port 18093 and is stopped at the end with no
		// delay.
		HttpServer weather = WeatherServer.start(18093);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				// Every source lasts 60000 ms and becomes prepared after 500 ms, so nothing ends
				// within the two seconds idled below.
				return new ShadowMediaPlayer.MediaInfo(60000, 500);
			}
		});
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// setup() drives the activity through create, start, resume and visible, so the decor view
		// has a size to draw.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();
		// Only virtual time passes; tasks that fall due in those two seconds, such as delayed
		// posts, run on this thread.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

		View screen = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.activityInfo.name + "; the screen shows:");
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/car-mode.png");
		FileOutputStream out = new FileOutputStream(file);
		// The quality of 100 has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		weather.stop(0);
	}

	private static void printTexts(View view) {
		// isShown also takes hidden ancestors into account, so text inside gone or invisible
		// parents is skipped.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
