/*
 * Named states for loading, expanding and saving a playlist, from in progress through result to
 * error, plus UNKNOWN.
 */
package com.mivorio.dev665279.app896739;

/**
 * The state of a PlaylistManager's last request, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
