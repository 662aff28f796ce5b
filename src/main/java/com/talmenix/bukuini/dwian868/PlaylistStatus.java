/*
 * Status values a playlist manager goes through: UNKNOWN before any request, then an in-progress
 * value and outcome values for loading, expanding and saving.
 */
package com.talmenix.bukuini.dwian868;

/**
 * Where a playlist manager stands with its load, expand and save requests. The managers store and
 * broadcast it by name, so the names must stay as they are.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
