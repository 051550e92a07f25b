package com.mirabex.tunekast3.modules;

/**
 * Injected into the screens for test hooks; none is used yet.
 */
public class TestingHelper {
}
