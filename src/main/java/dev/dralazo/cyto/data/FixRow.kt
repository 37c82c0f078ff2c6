package dev.dralazo.cyto.data

import androidx.room.Entity
import dev.dralazo.cyto.core.Fix

/** A stored fix of a ride. */
@Entity(tableName = "fixes", primaryKeys = ["rideId", "sequence"])
data class FixRow(
    val rideId: String,
    val sequence: Int,
    val epochMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val altitudeMetres: Double?,
    val speedMetresPerSecond: Double?,
    val accuracyMetres: Double?,
    val pressureHpa: Double? = null,
    val startsSegment: Boolean = false,
) {
    /**
     * Nullable altitude, speed and accuracy stay null in the Fix, so a missing reading is not
     * turned into zero.
     */
    fun toFix(): Fix = Fix(
        epochMillis = epochMillis,
        latitude = latitude,
        longitude = longitude,
        altitudeMetres = altitudeMetres,
        speedMetresPerSecond = speedMetresPerSecond,
        pressureHpa = pressureHpa,
        startsSegment = startsSegment,
        accuracyMetres = accuracyMetres,
    )
}
