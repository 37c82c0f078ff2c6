package dev.dralazo.cyto.ui

/**
 * Identifies a ride that has finished recording.
 */
internal data class FinishedRide(
    val rideId: String,
    val activityType: String,
    val startedAtEpochMillis: Long,
    val timezoneId: String,
)
