package com.zaldavel.soundnewshawnmendesmusicofflinemusic;

/**
 * Status of the playlist service, saved by name in its SharedPreferences.
 */
enum PlaylistStatus
{
	/**
	 * Saved by name(), so renaming a constant makes a saved status unreadable.
	 */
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
