package com.draletro.dosendev;

/**
 * What a playlist manager is doing or last did; kept by name in its preferences under "STATUS".
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming or removing a constant makes older saved values unreadable.
	 */
	UNKNOWN, LOADING, EXPANDING, SAVING, EXPANDED, SAVED, FRESH, STALE, NOT_FOUND,
	ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
