package dev.dralazo.cyto.data

import dev.dralazo.cyto.core.ActivityName
import dev.dralazo.cyto.core.RideMetrics
import dev.dralazo.cyto.core.SummaryCalculator
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * Façade over [RideDao]: generates ride ids, sequences fixes and manages a ride's
 * lifecycle from start to finish.
 */
class RideRepository(private val dao: RideDao) {

    /** Begins a new recording session and returns its row. */
    suspend fun startRide(activityType: String): RideRow {
        // One instant serves both the start time and the offset, so they always agree.
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        val row = RideRow(
            rideId = UUID.randomUUID().toString(),
            activityType = activityType,
            startedAtEpochMillis = now.toEpochMilli(),
            startedAtOffsetSeconds = zone.rules.getOffset(now).totalSeconds,
            timezoneId = zone.id,
            finishedAtEpochMillis = null,
            uploadedActivityId = null,
            uploadedActivityUrl = null,
        )
        dao.insertRide(row)
        return row
    }

    /** Renames a ride. */
    suspend fun rename(rideId: String, name: String) = dao.renameRide(rideId, name)

    /**
     * One above the ride's highest stored sequence, e.g. 41 gives 42.
     */
    suspend fun nextSequence(rideId: String): Int = dao.lastSequence(rideId) + 1

    suspend fun appendFix(fix: FixRow) = dao.insertFix(fix)

    /** Marks the ride finished and, if metrics are given, persists its totals together
     *  with the default name. */
    suspend fun finishRide(
        rideId: String,
        metrics: RideMetrics? = null,
    ) {
        val nowEpochMillis = Instant.now().toEpochMilli()
        if (metrics == null) {
            dao.markFinished(rideId, nowEpochMillis)
        } else {
            dao.markFinishedWithMetrics(
                rideId = rideId,
                finishedAt = nowEpochMillis,
                distanceMetres = metrics.distanceMetres.toDouble(),
                elevationGainMetres = metrics.elevationGainMetres.toDouble(),
                movingSeconds = metrics.movingSeconds,
                elapsedSeconds = metrics.elapsedSeconds,
                activityName = nameFor(rideId),
            )
        }
    }

    /** Default name for the ride, or null when the ride is unknown. */
    private suspend fun nameFor(rideId: String): String? =
        dao.ride(rideId)?.let { ride ->
            ActivityName.default(ride.activityType, ride.startedAtEpochMillis, ride.timezoneId)
        }

    /**
     * Backfills metrics for finished rides that lack them: recomputes from the stored
     * fixes, persists, and gives them the default name.
     */
    suspend fun backfillMissingMetrics() {
        dao.finishedNeedingBackfill().forEach { ride ->
            val metrics = SummaryCalculator.summarise(
                dao.fixes(ride.rideId).map { it.toFix() },
            )
            dao.markFinishedWithMetrics(
                rideId = ride.rideId,
                finishedAt = ride.finishedAtEpochMillis ?: ride.startedAtEpochMillis,
                distanceMetres = metrics.distanceMetres.toDouble(),
                elevationGainMetres = metrics.elevationGainMetres.toDouble(),
                movingSeconds = metrics.movingSeconds,
                elapsedSeconds = metrics.elapsedSeconds,
                activityName = ActivityName.default(
                    ride.activityType, ride.startedAtEpochMillis, ride.timezoneId,
                ),
            )
        }
    }

    suspend fun markUploaded(rideId: String, activityId: String, activityUrl: String) =
        dao.markUploaded(rideId, activityId, activityUrl)

    fun observeRides(): Flow<List<RideRow>> = dao.observeRides()

    suspend fun ride(rideId: String) = dao.ride(rideId)

    suspend fun fixCount(rideId: String) = dao.fixCount(rideId)

    /** Deletes a ride and its recorded fixes from local history. Accepts either a
     *  ride id or an activity id. */
    suspend fun forget(key: String) {
        // The key is first looked up as an activity id, and only if none matches is it used as a
        // ride id.
        val rideId = dao.rideIdForActivity(key) ?: key
        // Fixes are removed before the ride row they belong to.
        dao.deleteFixes(rideId)
        dao.deleteRide(rideId)
    }

    suspend fun fixesFor(rideId: String): List<FixRow> = dao.fixes(rideId)

    suspend fun pendingUpload(): List<RideRow> = dao.pendingUpload()

    /**
     * Finishes every open ride other than [activeRideId] (null when none is active),
     * at the time of its last fix or else its start time.
     *
     * @return how many orphaned rides were closed.
     */
    suspend fun closeOrphanedRides(activeRideId: String?): Int {
        // The ride still being recorded stays open. A null id matches no ride, so every open ride
        // is closed.
        val orphans = dao.openRides().filter { it.rideId != activeRideId }
        orphans.forEach { ride ->
            val finishedAt = dao.lastFixAt(ride.rideId) ?: ride.startedAtEpochMillis
            dao.markFinished(ride.rideId, finishedAt)
        }
        return orphans.size
    }
}
