package com.draletro.dosendev;

/**
 * Core singleton, created the first time its holder is read (AndromoApplication forces that at
 * start-up).
 */
public class CoreManager {

	public static class Holder {
		/**
		 * The JVM builds INSTANCE once, on first access to Holder, even across threads.
		 */
		public static final CoreManager INSTANCE = new CoreManager();
	}

	private CoreManager() {
	}
}
