package dev.dralazo.cyto.upload

import dev.dralazo.cyto.core.ActivityEnvelope
import dev.dralazo.cyto.data.RideRow

object EnvelopeBuilder {
    /**
     * Maps ride fields one to one. appVersion is a fixed literal, not read from build
     * configuration.
     */
    fun build(ride: RideRow): ActivityEnvelope = ActivityEnvelope.from(
        sourceActivityId = ride.rideId,
        activityType = ride.activityType,
        activityName = ride.activityName,
        startedAtEpochMillis = ride.startedAtEpochMillis,
        timezoneId = ride.timezoneId,
        recordedWith = "Cyto Android 1.2.0",
    )
}
