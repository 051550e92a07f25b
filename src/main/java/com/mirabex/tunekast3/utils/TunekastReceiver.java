package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A broadcast receiver that registers and unregisters itself; unregistering one that is not
 * registered does nothing.
 */
public abstract class TunekastReceiver extends BroadcastReceiver {

	private boolean registered;

	public void registerReceiver(Context context, IntentFilter filter) {
		context.registerReceiver(this, filter);
		registered = true;
	}

	public void unregisterReceiver(Context context) {
		if (registered) {
			registered = false;
			context.unregisterReceiver(this);
		}
	}
}
