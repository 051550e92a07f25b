/*
 * Stand-in for the outside image cache com.axhive.cache.atlas (not to be had here): loads the bytes
 * of a URL off the main thread, checks them against the given MD5 and calls back, with null when
 * the load or the check fails.
 */
package com.axhive.cache.atlas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class ImageLoader {

	public interface LoadedCallback {
		void loaded(ImageLoaderResult result);
	}

	public static class ImageLoaderResult {
		private final byte[] rawImage;

		public ImageLoaderResult(byte[] rawImage) {
			this.rawImage = rawImage;
		}

		public byte[] getRawImage() {
			return rawImage;
		}
	}

	private final Map<String, byte[]> cache = Collections.synchronizedMap(new HashMap<String, byte[]>());

	/**
	 * Loads on the executor, or on a new thread when it is null. With useCache, bytes loaded
	 * before from the same URL are handed back without a new load; name only labels the image.
	 */
	public void asyncLoadImage(final String url, final String name, final String md5, final boolean useCache,
			final LoadedCallback callback, Executor executor) {
		Runnable load = new Runnable() {
			@Override
			public void run() {
				byte[] raw = useCache ? cache.get(url) : null;
				if (raw == null) {
					raw = load(url, md5);
				}
				if (raw != null && useCache) {
					cache.put(url, raw);
				}
				callback.loaded(raw == null ? null : new ImageLoaderResult(raw));
			}
		};
		if (executor != null) {
			executor.execute(load);
		} else {
			new Thread(load, "ImageLoader").start();
		}
	}

	private static byte[] load(String url, String md5) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			byte[] raw = out.toByteArray();
			if (md5 != null && md5.length() > 0) {
				String actual = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(raw)));
				if (!actual.equalsIgnoreCase(md5)) {
					return null;
				}
			}
			return raw;
		} catch (Exception e) {
			return null;
		}
	}
}
