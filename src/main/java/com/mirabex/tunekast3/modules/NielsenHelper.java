/*
 * Stand-in for the Nielsen audience measurement, which is not rebuilt here: it logs what it would
 * report.
 */
package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;

public class NielsenHelper {

	public void play() {
		LogFactory.get().i(NielsenHelper.class, "measurement: play");
	}

	public void stop() {
		LogFactory.get().i(NielsenHelper.class, "measurement: stop");
	}
}
