/*
 * Stand-in for the outside logging library com.axhive.logging (not to be had here): the calls that
 * the app makes, written to android.util.Log with the calling class as the tag.
 */
package com.axhive.logging;

import android.util.Log;

public class LogFactory {

	private static final LogFactory instance = new LogFactory();

	public static LogFactory get() {
		return instance;
	}

	public void i(Class<?> source, String message) {
		Log.i(source.getSimpleName(), message);
	}

	public void e(Class<?> source, String message) {
		Log.e(source.getSimpleName(), message);
	}

	public void e(Class<?> source, String message, Throwable error) {
		Log.e(source.getSimpleName(), message, error);
	}
}
