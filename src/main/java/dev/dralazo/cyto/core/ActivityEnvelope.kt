package dev.dralazo.cyto.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The single outbound representation of a recorded activity.
 *
 * Null fields are left out of the JSON produced by [toJson].
 */
@Serializable
data class ActivityEnvelope(
    /** Stable per-source identifier. */
    val sourceActivityId: String,
    /** The provider's native workout/activity type. */
    val activityType: String,
    /** Human name, or null if none. */
    val activityName: String?,
    /** UTC ISO-8601 start timestamp. */
    val startDate: String,
    /** Timezone-wallclock ISO-8601 start timestamp. */
    val startDateLocal: String?,
    /** IANA timezone id the start date was captured in. */
    val activityTimezone: String?,
    /** Privacy flag, or null if unknown. */
    val isPrivate: Boolean?,
    /** Producing app/integration, or null if not provided. */
    val recordedWith: String?,
) {
    fun toJson(): String = format.encodeToString(serializer(), this)

    companion object {
        private val format = Json { explicitNulls = false }

        // Formatting an Instant with field patterns needs a zone; pinning UTC makes the literal
        // 'Z' true, e.g. epoch 0 gives "1970-01-01T00:00:00Z".
        private val utcTimestamps =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneId.of("UTC"))
        // No offset or zone in the output: this is wallclock time, read together with
        // activityTimezone.
        private val localTimestamps =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

        /**
         * Builds the outbound representation from raw activity fields. An unknown [timezoneId]
         * falls back to the device's default zone.
         */
        fun from(
            sourceActivityId: String,
            activityType: String,
            activityName: String?,
            startedAtEpochMillis: Long,
            timezoneId: String,
            recordedWith: String?,
        ): ActivityEnvelope {
            // ZoneId.of throws on a malformed or unknown id, so the default zone is used instead,
            // and activityTimezone then reports that zone's id rather than the input.
            val zone = runCatching { ZoneId.of(timezoneId) }.getOrElse { ZoneId.systemDefault() }
            val instant = Instant.ofEpochMilli(startedAtEpochMillis)
            return ActivityEnvelope(
                sourceActivityId = sourceActivityId,
                activityType = activityType,
                activityName = activityName,
                startDate = utcTimestamps.format(instant),
                startDateLocal = localTimestamps.format(instant.atZone(zone).toLocalDateTime()),
                activityTimezone = zone.id,
                isPrivate = false,
                recordedWith = recordedWith,
            )
        }
    }
}
