/*
 * In-progress, finished, failed and cancelled stages of loading, expanding and saving; the test
 * stores one under STATUS by its name().
 */
package com.mivorio.dev230101.app214458;

/**
 * The state of Audio20789_PlaylistManager's last load, expand or save, kept in its preferences.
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
