package dev.dralazo.cyto.ui

/** Where the location permission currently stands, as far as the UI cares. */
enum class LocationState {
    /** We may still show the system prompt. */
    CanAsk,

    /** Only approximate granted: Cyto needs precise location, ask again. */
    Approximate,

    /** Denied past the system prompt: only the app settings page can fix it now. */
    Blocked,

    /** Precise location is granted. */
    Granted,
}
