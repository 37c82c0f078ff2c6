/*
 * Holds one immutable view of a ride being recorded; position, accuracy, last fix time and current
 * speed stay null until a fix exists.
 */
package dev.dralazo.cyto.recording

import java.math.BigDecimal

/**
 * Only rideId and activityType are required; counters start at zero, distance and elevation at
 * BigDecimal.ZERO, and timezone at "UTC".
 */
data class RecordingSnapshot(
    val rideId: String,
    val activityType: String,
    val startedAtEpochMillis: Long = 0,
    val timezoneId: String = "UTC",
    val fixCount: Int = 0,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMetres: Double? = null,
    val lastFixEpochMillis: Long? = null,
    val largestGapMillis: Long = 0,
    val distanceMetres: BigDecimal = BigDecimal.ZERO,
    val elevationGainMetres: BigDecimal = BigDecimal.ZERO,
    val movingSeconds: Int = 0,
    val elapsedSeconds: Int = 0,
    val currentSpeedMetresPerSecond: Double? = null,
    val isPaused: Boolean = false,
)
