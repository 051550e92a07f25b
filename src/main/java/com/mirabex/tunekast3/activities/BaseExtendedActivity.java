package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.util.LinkedList;

import roboguice.activity.RoboActivityGroup;

/**
 * The launcher: sets the managed objects going and shows its child screens stacked in its window,
 * car mode first.
 */
public class BaseExtendedActivity extends RoboActivityGroup {

	@Inject
	private ObjectManager objectManager;
	@Inject
	private StorageDAO storageDAO;

	private FrameLayout content;
	private final LinkedList<String> childIds = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		content = new FrameLayout(this);
		setContentView(content);

		objectManager.initialize(this, storageDAO.restoreDataWithParam(StationProfile.class, false));

		Intent intent = new Intent(this, CarActivity.class);
		intent.putExtra("ScreenWidth", getResources().getDisplayMetrics().widthPixels);
		pushActivity(intent);
	}

	/** Starts the screen on top of the others. */
	private void pushActivity(Intent intent) {
		String id = "screen" + childIds.size();
		childIds.push(id);
		content.addView(getLocalActivityManager().startActivity(id, intent).getDecorView());
	}

	/** Destroys the top screen; the app closes when none is left. */
	public void popActivity() {
		Window window = getLocalActivityManager().destroyActivity(childIds.pop(), true);
		content.removeView(window.getDecorView());
		if (childIds.isEmpty()) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		objectManager.dispose();
		super.onDestroy();
	}
}
