package com.cyvodor.olamide;

/**
 * Status of Audio375795_PlaylistManager operations, stored by name in its preferences.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING,
    SAVING,
    EXPANDING,
    SAVED,
    EXPANDED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
