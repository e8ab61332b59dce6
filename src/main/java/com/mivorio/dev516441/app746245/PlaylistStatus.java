package com.mivorio.dev516441.app746245;

/**
 * Progress of a PlaylistManager. The name of the value is what gets stored in the manager's
 * preferences and sent in its broadcasts, and it is read back with valueOf, so the names must
 * not change.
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
