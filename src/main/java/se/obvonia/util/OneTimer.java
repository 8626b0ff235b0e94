/*
 * Keeps one lazily created shared java.util.Timer; after reset clears the reference, the next
 * instance() call builds a new one.
 */
package se.obvonia.util;

import java.util.Timer;

public class OneTimer extends Timer {
	private static OneTimer instance;

	public synchronized static OneTimer instance() {
		if (instance == null) {
			instance = new OneTimer();
		}

		return instance;
	}

	public synchronized static void reset() {
		instance = null;
	}

	private OneTimer() {
	}
}
