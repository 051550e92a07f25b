package com.mirabex.tunekast3.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/**
 * A player view and the views inside it, looked up by id.
 */
public class ViewContainer {

	private final View view;
	private final Set<Integer> touchListenerIds = new HashSet<Integer>();

	public ViewContainer(View view) {
		this.view = view;
	}

	/** The view with that id, the container's own view included, or null. */
	public View getView(int id) {
		return view.findViewById(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) getView(id);
	}

	public void setOnClickListener(int id, View.OnClickListener listener) {
		getView(id).setOnClickListener(listener);
	}

	public void setVisibility(int id, int visibility) {
		getView(id).setVisibility(visibility);
	}

	public void setText(int id, CharSequence text) {
		((TextView) getView(id)).setText(text);
	}

	/** Sets the touch listener of that view only the first time it is asked for this container. */
	public void firstTimeSetOnTouchListener(int id, View.OnTouchListener listener) {
		if (touchListenerIds.add(id)) {
			getView(id).setOnTouchListener(listener);
		}
	}
}
