package com.mirabex.tunekast3.utils;

/**
 * Something that can be closed, such as a screen or a controller; work posted for it is dropped
 * once it is closed.
 */
public interface ClosableEntity {
	boolean isClosed();
}
