package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MirabexAppUtils {

	/** Decodes the image bytes into a bitmap that the system may not purge; null when they don't decode. */
	@SuppressWarnings("deprecation")
	public static Bitmap loadNonPurgeableBitmap(byte[] raw) {
		if (raw == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = false;
		return BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
	}
}
