/*
 * Holds one ride's record: start instant with offset and timezone, optional finish time and upload
 * identifiers, and summary figures defaulting to null.
 */
package dev.dralazo.cyto.data

/**
 * As a data class, rows with equal fields compare equal and hash alike.
 */
data class RideRow(
    val rideId: String,
    val activityType: String,
    val startedAtEpochMillis: Long,
    val startedAtOffsetSeconds: Int,
    val timezoneId: String,
    val finishedAtEpochMillis: Long?,
    val uploadedActivityId: String?,
    val uploadedActivityUrl: String?,
    /**
     * Optional ride summary; null when not known.
     */
    val distanceMetres: Double? = null,
    val elevationGainMetres: Double? = null,
    val movingSeconds: Int? = null,
    val elapsedSeconds: Int? = null,
    val activityName: String? = null,
)
