package com.mirabex.tunekast3.utils.calculations;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.ViewContainer;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Sizes views in proportion to the screen width: a size that the layout gives for the default width
 * (R.dimen.ui_default_width) is scaled by width / default width. A view is scaled once, whatever the
 * key or how often it is set up.
 */
@Singleton
public class UiCalculations {

	@Inject
	private Application application;

	private final Set<View> scaledViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	/** Sizes the activity's view with that id. */
	public void setup(int viewId, Activity activity) {
		setup(viewId, activity.findViewById(viewId));
	}

	/** Sizes the container's view with that id. */
	public void setup(int viewId, ViewContainer container) {
		setup(viewId, container.getView(viewId));
	}

	/** Sizes the view; the key names the size it stands for. */
	public void setup(int key, View view) {
		if (view == null || view.getLayoutParams() == null || !scaledViews.add(view)) {
			return;
		}
		float scale = application.getResources().getDisplayMetrics().widthPixels
				/ application.getResources().getDimension(R.dimen.ui_default_width);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// only fixed sizes scale: match_parent and wrap_content are negative
		if (params.width > 0) {
			params.width = (int) (params.width * scale);
		}
		if (params.height > 0) {
			params.height = (int) (params.height * scale);
		}
		view.setLayoutParams(params);
	}
}
