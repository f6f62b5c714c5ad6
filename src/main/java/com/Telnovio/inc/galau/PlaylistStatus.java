package com.Telnovio.inc.galau;

// Where a playlist manager is with its playlist; each manager keeps the last one in its SharedPreferences.
enum PlaylistStatus {
    /**
     * UNKNOWN comes first, so it is the zero ordinal and the first constant in values().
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
