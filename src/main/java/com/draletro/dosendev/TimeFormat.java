/*
 * Formats a millisecond count as whole minutes and zero-padded seconds, dropping leftover
 * milliseconds.
 */
package com.draletro.dosendev;

public class TimeFormat {

	/** Milliseconds as m:ss, e.g. 75000 -> "1:15". */
	public static String format(int millis) {
		int seconds = millis / 1000;
		int s = seconds % 60;
		return (seconds / 60) + (s < 10 ? ":0" : ":") + s;
	}
}
