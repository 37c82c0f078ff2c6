/*
 * Room data access over the rides and fixes tables, keyed by ride id. A ride row is inserted,
 * fixes are added under it by sequence number, and markFinished or markFinishedWithMetrics sets
 * finishedAt. openRides, finishedNeedingBackfill and pendingUpload select rides by which of
 * finishedAt, totalDistanceMetres and uploadId are still null.
 */
package dev.dralazo.cyto.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDao {

    @Insert
    suspend fun insertRide(ride: RideRow)

    @Query("SELECT * FROM rides ORDER BY startedAt DESC")
    fun observeRides(): Flow<List<RideRow>>

    @Query("SELECT * FROM rides WHERE id = :rideId")
    suspend fun ride(rideId: String): RideRow?

    @Query("DELETE FROM rides WHERE id = :rideId")
    suspend fun deleteRide(rideId: String)

    /**
     * deleteRide removes only the rides row, so fixes of that ride remain until this is also
     * called.
     */
    @Query("DELETE FROM fixes WHERE rideId = :rideId")
    suspend fun deleteFixes(rideId: String)

    /**
     * -1 when the ride has no fixes yet.
     */
    @Query("SELECT MAX(sequence) FROM fixes WHERE rideId = :rideId")
    suspend fun lastSequence(rideId: String): Int

    @Query("SELECT MAX(epochMillis) FROM fixes WHERE rideId = :rideId")
    suspend fun lastFixAt(rideId: String): Long?

    @Query("SELECT COUNT(*) FROM fixes WHERE rideId = :rideId")
    suspend fun fixCount(rideId: String): Int

    /**
     * With IGNORE, a fix whose rideId and sequence pair already exists is dropped without error,
     * and the first stored row stays unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertFix(fix: FixRow)

    @Query(
        "UPDATE rides SET finishedAt = :finishedAt, totalDistanceMetres = :distanceMetres, " +
            "totalElevationGainMetres = :elevationGainMetres, movingSeconds = :movingSeconds, " +
            "elapsedSeconds = :elapsedSeconds, activityName = :activityName WHERE id = :rideId",
    )
    suspend fun markFinishedWithMetrics(
        rideId: String,
        finishedAt: Long,
        distanceMetres: Double,
        elevationGainMetres: Double,
        movingSeconds: Int,
        elapsedSeconds: Int,
        activityName: String?,
    )

    @Query("UPDATE rides SET finishedAt = :finishedAt WHERE id = :rideId")
    suspend fun markFinished(rideId: String, finishedAt: Long)

    @Query("UPDATE rides SET uploadId = :id, uploadUrl = :url WHERE id = :rideId")
    suspend fun markUploaded(rideId: String, id: String, url: String)

    @Query("UPDATE rides SET name = :name WHERE id = :rideId")
    suspend fun renameRide(rideId: String, name: String)

    @Query("SELECT id FROM rides WHERE activityId = :activityId LIMIT 1")
    suspend fun rideIdForActivity(activityId: String): String?

    @Query("SELECT * FROM rides WHERE finishedAt IS NULL")
    suspend fun openRides(): List<RideRow>

    /**
     * Rides finished through markFinished alone keep a null totalDistanceMetres and are listed
     * here until markFinishedWithMetrics fills it.
     */
    @Query("SELECT * FROM rides WHERE finishedAt IS NOT NULL AND totalDistanceMetres IS NULL")
    suspend fun finishedNeedingBackfill(): List<RideRow>

    @Query("SELECT * FROM fixes WHERE rideId = :rideId ORDER BY sequence")
    suspend fun fixes(rideId: String): List<FixRow>

    /**
     * Rows with synthetic set are excluded, and once markUploaded sets uploadId the ride leaves
     * this list.
     */
    @Query("SELECT * FROM rides WHERE finishedAt IS NOT NULL AND uploadId IS NULL AND synthetic = 0")
    suspend fun pendingUpload(): List<RideRow>
}
