/*
 * Holds the ride being recorded as one nullable snapshot in a flow and exposes it read-only to
 * observers. Calls are expected in order: begin, then any number of record, pause and resume, then
 * end, which clears it. While no ride has begun, record, pause, resume and metrics do nothing or
 * return null. Each update replaces the whole snapshot with a changed copy, so collectors receive
 * a new value.
 */
package dev.dralazo.cyto.recording

import dev.dralazo.cyto.core.RideMetrics

import kotlin.math.max

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The ride being recorded, shared in-process so the screen updates live. */
object RecordingState {
    private val state = MutableStateFlow<RecordingSnapshot?>(null)

    /** Null when no ride is in progress. */
    val current: StateFlow<RecordingSnapshot?> = state.asStateFlow()

    /**
     * Replaces any snapshot already present, so a second begin discards the earlier ride's values.
     */
    fun begin(rideId: String, activityType: String, startedAtEpochMillis: Long, timezoneId: String) {
        state.value = RecordingSnapshot(rideId, activityType, startedAtEpochMillis, timezoneId)
    }

    fun record(
        fixCount: Int,
        latitude: Double,
        longitude: Double,
        accuracyMetres: Double?,
        epochMillis: Long,
        metrics: RideMetrics,
        currentSpeedMetresPerSecond: Double?,
    ) {
        val snapshot = state.value ?: return
        // The first fix after begin has no previous time, so its gap counts as zero; fixes at 1000
        // and 4000 ms give 3000. Pause and resume keep the last fix time, so paused time between
        // two fixes adds to the gap.
        val gap = snapshot.lastFixEpochMillis?.let { epochMillis - it } ?: 0L
        state.value = snapshot.copy(
            fixCount = fixCount,
            latitude = latitude,
            longitude = longitude,
            accuracyMetres = accuracyMetres,
            lastFixEpochMillis = epochMillis,
            largestGapMillis = max(snapshot.largestGapMillis, gap),
            distanceMetres = metrics.distanceMetres,
            elevationGainMetres = metrics.elevationGainMetres,
            movingSeconds = metrics.movingSeconds,
            elapsedSeconds = metrics.elapsedSeconds,
            currentSpeedMetresPerSecond = currentSpeedMetresPerSecond,
        )
    }

    fun pause() {
        // A paused ride is not moving, so show that rather than a stale speed.
        state.value = state.value?.copy(currentSpeedMetresPerSecond = 0.0, isPaused = true)
    }

    fun resume() {
        state.value = state.value?.copy(isPaused = false)
    }

    fun end() {
        state.value = null
    }

    /**
     * Rebuilds the four metric values last stored by record.
     */
    fun metrics(): RideMetrics? = state.value?.let {
        RideMetrics(
            distanceMetres = it.distanceMetres,
            elevationGainMetres = it.elevationGainMetres,
            movingSeconds = it.movingSeconds,
            elapsedSeconds = it.elapsedSeconds,
        )
    }

}
