package com.draletro.dosendev;

/**
 * When an interstitial runs its completion callback (see InterstitialHelperBase.getCallbackTiming).
 */
public final class CallbackTiming {
	/**
	 * Callers compare these as plain ints, so the values must stay distinct.
	 */
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_HIDDEN = 2;
	public static final int ON_CLOSE = 3;
}
