/*
 * Shows either a short plain toast or a long toast whose custom TextView has large white text on a
 * dark background.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** A long toast in large letters. */
	public static void showBigToast(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		// The size is in scaled pixels (sp).
		view.setTextSize(28);
		view.setTextColor(0xFFFFFFFF);
		// The alpha 0xCC is 204 of 255, about 80% opaque.
		view.setBackgroundColor(0xCC000000);
		view.setPadding(24, 24, 24, 24);
		Toast toast = new Toast(context);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}
