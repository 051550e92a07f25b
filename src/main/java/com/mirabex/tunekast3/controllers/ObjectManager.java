package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Sets going, and disposes of, the objects that live as long as the app.
 */
@Singleton
public class ObjectManager {

	public interface ManagedObject {
		void configure(Context context, Object params);

		void initialize(Context context, int initContext);

		boolean isInitialized();

		int getName();

		void dispose();
	}

	/** The audio context that the player starts in: the radio. */
	private static final int INIT_CONTEXT_RADIO = 0;

	@Inject
	private AudioUiController audioUiController;

	/** Configures each managed object with the params and initializes those that are not yet. */
	public void initialize(Context context, Object params) {
		for (ManagedObject object : getManagedObjects()) {
			object.configure(context, params);
			if (!object.isInitialized()) {
				object.initialize(context, INIT_CONTEXT_RADIO);
				LogFactory.get().i(ObjectManager.class, "Initialized managed object " + object.getName());
			}
		}
	}

	public void dispose() {
		for (ManagedObject object : getManagedObjects()) {
			object.dispose();
		}
	}

	private ManagedObject[] getManagedObjects() {
		return new ManagedObject[] { audioUiController };
	}
}
