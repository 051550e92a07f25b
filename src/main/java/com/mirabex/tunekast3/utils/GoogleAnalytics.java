/*
 * Stand-in for the analytics service, which is not rebuilt here: it logs each event that it would
 * report.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

public class GoogleAnalytics {

	public static void sendEvent(Context context, String event) {
		LogFactory.get().i(GoogleAnalytics.class, "event: " + event);
	}
}
