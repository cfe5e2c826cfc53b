package com.draletro.dosendev;

/** Common type of the track-info lookups; screens only cancel them (AsyncTask.cancel). */
public interface TrackInfoTask {
	/**
	 * Has AsyncTask.cancel's exact signature, so an AsyncTask subclass satisfies it unchanged.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
