package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Posts to a handler on behalf of an entity: a posted runnable runs only if the entity is not closed
 * by then, and dispose drops every runnable still pending.
 */
public class HandlerWrapper {

	private final Handler handler;
	private final ClosableEntity entity;

	public HandlerWrapper(Context context, Handler handler, ClosableEntity entity) {
		this.handler = handler;
		this.entity = entity;
	}

	public void post(final Runnable runnable) {
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				if (!entity.isClosed()) {
					runnable.run();
				}
			}
		}, this, SystemClock.uptimeMillis());
	}

	public void dispose() {
		handler.removeCallbacksAndMessages(this);
	}
}
