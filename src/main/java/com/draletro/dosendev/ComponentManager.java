package com.draletro.dosendev;

/**
 * Component singleton, created the first time its holder is read, after the start-up tasks.
 */
public class ComponentManager {

	public static class Holder {
		/**
		 * The JVM builds INSTANCE once, on first access to Holder, even across threads.
		 */
		public static final ComponentManager INSTANCE = new ComponentManager();
	}

	private ComponentManager() {
	}
}
