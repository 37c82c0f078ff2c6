/*
 * Value holder for one activity: distances in metres, durations in seconds, start as epoch
 * milliseconds paired with a timezone id.
 */
package dev.dralazo.cyto.net

data class RemoteActivity(
    val id: String,
    val activityUrl: String,
    val activityType: String,
    val activityName: String?,
    val distanceMetres: Double?,
    val movingSeconds: Int?,
    val elevationGainMetres: Double?,
    val elapsedSeconds: Int?,
    val routePolyline: String?,
    val recordedWith: String?,
    val startedAtEpochMillis: Long,
    val timezoneId: String,
)
