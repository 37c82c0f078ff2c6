package dev.dralazo.cyto.upload

import dev.dralazo.cyto.BuildConfig
import dev.dralazo.cyto.core.ActivityEnvelope
import dev.dralazo.cyto.data.RideRow

object EnvelopeBuilder {
    /**
     * Maps ride fields one to one; recordedWith names the app and its version name.
     */
    fun build(ride: RideRow): ActivityEnvelope = ActivityEnvelope.from(
        sourceActivityId = ride.rideId,
        activityType = ride.activityType,
        activityName = ride.activityName,
        startedAtEpochMillis = ride.startedAtEpochMillis,
        timezoneId = ride.timezoneId,
        recordedWith = "Cyto Android ${BuildConfig.VERSION_NAME}",
    )
}
