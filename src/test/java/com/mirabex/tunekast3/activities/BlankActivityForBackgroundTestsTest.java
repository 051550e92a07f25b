/*
 * Tests an activity that counts down and then finishes, or waits for a stop broadcast, depending
 * on intent extras. The countdown runs in real time, so the checks use waitFor or Thread.sleep and
 * then run the main looper.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.AppTestCase;
import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlankActivityForBackgroundTestsTest extends AppTestCase {

	/**
	 * With a null stop type no extras are sent, and the timeout argument is ignored.
	 */
	private ActivityController<BlankActivityForBackgroundTests> open(Integer stopType, int timeout) {
		Intent intent = new Intent(app, BlankActivityForBackgroundTests.class);
		if (stopType != null) {
			intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TYPE, stopType);
			intent.putExtra(BlankActivityForBackgroundTests.EXTRA_STOP_TIMEOUT, timeout);
		}
		return Robolectric.buildActivity(BlankActivityForBackgroundTests.class, intent).setup();
	}

	private static String text(BlankActivityForBackgroundTests activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void withoutAStopTypeCountsDownThirtySeconds() throws Exception {
		ActivityController<BlankActivityForBackgroundTests> controller = open(null, 0);
		BlankActivityForBackgroundTests activity = controller.get();
		assertEquals("Called for default timer (30)", text(activity, R.id.call_type_text));
		// The first tick, one second in, shows 29.
		waitFor(() -> text(activity, R.id.additional_text_view).equals("Activity will stop after : 29 sec"));
		assertFalse(activity.isFinishing());
		// closed early: the countdown stops with the screen
		controller.destroy();
		// More than one real tick passes and the looper runs, yet the text is unchanged, which
		// shows the countdown stopped with the screen.
		Thread.sleep(1100);
		idle(10);
		assertEquals("Activity will stop after : 29 sec", text(activity, R.id.additional_text_view));
	}

	@Test
	public void byTimeoutShowsAndKeepsTheGivenTimeout() throws Exception {
		// 2000 ms is shown in whole seconds as 2.
		BlankActivityForBackgroundTests activity = open(BlankActivityForBackgroundTests.STOP_TYPE_BY_TIMEOUT, 2000).get();
		assertEquals("Called for timer (2)", text(activity, R.id.call_type_text));
		assertEquals("Activity will stop after : 2 sec", text(activity, R.id.additional_text_view));
		waitFor(() -> text(activity, R.id.additional_text_view).equals("Activity will stop after : 1 sec"));
		waitFor(activity::isFinishing);
		assertEquals("Stop blank activity -> go foraground", ShadowToast.getTextOfLatestToast());
		// the countdown ends once
		Thread.sleep(1100);
		// A further tick passes and there is still only the one toast, which shows the finish
		// happened once.
		idle(10);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void byBroadcastStaysUntilTheStopAction() throws Exception {
		ActivityController<BlankActivityForBackgroundTests> controller = open(BlankActivityForBackgroundTests.STOP_TYPE_BY_BROADCAST, 0);
		// More than a second passes in both real and virtual time without the activity finishing.
		Thread.sleep(1100);
		idle(1100);
		assertFalse(controller.get().isFinishing());
		app.sendBroadcast(new Intent(BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP));
		idle(10);
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		// Destroying the activity unregisters its stop receiver.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}
}
