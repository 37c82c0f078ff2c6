package dev.dralazo.cyto.core

/**
 * A single activity row as the list renders it.
 */
data class ActivityItem(
    val key: String,
    val uploadedKey: String?,
    val activityType: String,
    val startedAtEpochMillis: Long,
    val timezoneId: String,

    val title: String,

    /** Base facts in SI units; null where the source lacks the fact. */
    val distanceMetres: Double?,
    val movingSeconds: Int?,
    val elevationGainMetres: Double?,
    /** Total elapsed seconds (wall clock, stops included); null where the source lacks it. */
    val elapsedSeconds: Int?,

    /** Encoded GPS route polyline; null when there is no route. */
    val routePolyline: String?,

    val recordedWith: String?,
    val webUrl: String?,

    val sync: ActivitySync,
)
