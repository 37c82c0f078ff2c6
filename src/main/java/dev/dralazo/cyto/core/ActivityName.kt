package dev.dralazo.cyto.core

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * The default creation-time name — "{time-of-day} {activity-type}" where the
 * time of day is computed in the activity's own timezone, falling back to the
 * system timezone when the id is invalid.
 */
object ActivityName {
    fun default(activityType: String, startedAtEpochMillis: Long, zoneId: String): String =
        "${timeOfDay(startedAtEpochMillis, zoneId)} ${activityType.lowercase()}"

    private fun timeOfDay(epochMillis: Long, zoneId: String): String {
        // ZoneId.of throws on a malformed or unknown id; that falls back to the device zone
        // instead of failing.
        val zone = runCatching { ZoneId.of(zoneId) }.getOrElse { ZoneId.systemDefault() }
        val hour = Instant.ofEpochMilli(epochMillis).atZone(zone).hour
        // Hours 21 to 4 wrap to Night, so a "Run" at 02:30 becomes "Night run".
        return when (hour) {
            in 5..11 -> "Morning"
            in 12..16 -> "Afternoon"
            in 17..20 -> "Evening"
            else -> "Night"
        }
    }
}
