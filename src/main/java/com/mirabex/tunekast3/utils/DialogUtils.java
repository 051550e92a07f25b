package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

public class DialogUtils {

	/** Shows the message with an OK button that closes it. */
	public static void showMessageBox(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, null)
				.create()
				.show();
	}
}
