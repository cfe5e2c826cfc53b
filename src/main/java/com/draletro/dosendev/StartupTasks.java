package com.draletro.dosendev;

/**
 * Work run once at application start, between the core and the component managers; the app has
 * no start-up work of its own yet.
 */
public final class StartupTasks {

	/**
	 * No instances; only the static run() is used.
	 */
	private StartupTasks() {
	}

	/**
	 * Does nothing yet, but callers may still call it at start.
	 */
	public static void run() {
	}
}
