/*
 * Reads the device's location services through the LocationManager, which it fetches from the
 * injected Application on each call. One method checks whether GPS or network location is on,
 * another picks the newest last known fix among the enabled providers, and a third opens the
 * system location settings.
 */
package com.mirabex.tunekast3.location;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The device's location, from LocationManager.
 */
@Singleton
public class LocationProvider {

	/**
	 * Guice sets this field, and every method needs it.
	 */
	@Inject
	private Application application;

	private LocationManager getLocationManager() {
		return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAnyLocationProviderEnabled() {
		// Any other provider that is enabled on its own still gives false.
		return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/** The newest last known location of the enabled providers, or null when none is known or allowed. */
	public LocationPair getLatestLocationPair() {
		Location latest = null;
		try {
			// getProviders(true) lists only the enabled providers. For example, a GPS fix at time
			// 1000 and a network fix at time 2000 give the network fix.
			for (String provider : getLocationManager().getProviders(true)) {
				Location location = getLocationManager().getLastKnownLocation(provider);
				// The comparison is strict, so when two fixes have equal times the provider listed
				// first wins.
				if (location != null && (latest == null || location.getTime() > latest.getTime())) {
					latest = location;
				}
			}
		} catch (SecurityException e) {
			// Without location permission the lookup throws, and that case is treated like having
			// no known fix.
			return null;
		}
		return latest == null ? null : new LocationPair(latest.getLatitude(), latest.getLongitude());
	}

	/** Opens the location settings; false when they can't be opened. */
	public boolean launchGPSOptions() {
		try {
			// The Application is not an activity context, so the platform refuses to start an
			// activity from it without FLAG_ACTIVITY_NEW_TASK.
			application.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
