package com.Calvitro.DJMAAFKANLAHOFFLINE;

/**
 * Status of a playlist manager's last step. The managers store the constant names in their
 * preferences and read them back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
