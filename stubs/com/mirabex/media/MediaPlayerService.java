/*
 * Stand-in for the outside media-service library com.mirabex.media (not to be had here): only the
 * extra's key that the app reads and writes.
 */
package com.mirabex.media;

public final class MediaPlayerService {

	/** Key of the buffer percentage in a player broadcast's extras. */
	public static final String BUFFER_PERCENT = "com.mirabex.media.BUFFER_PERCENT";
}
