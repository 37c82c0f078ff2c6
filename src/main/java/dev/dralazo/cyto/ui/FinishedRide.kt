package dev.dralazo.cyto.ui

/**
 * Identifies a ride that has finished recording.
 */
private data class FinishedRide(
    val rideId: String,
    val activityType: String,
    val startedAtEpochMillis: Long,
    val timezoneId: String,
)
