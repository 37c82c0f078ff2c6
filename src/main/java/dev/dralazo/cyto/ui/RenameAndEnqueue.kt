/*
 * Both steps use the same ride id, and if rename throws, the exception propagates and no upload is
 * queued.
 */
package dev.dralazo.cyto.ui

import android.content.Context

import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.upload.UploadScheduler

/**
 * Renames the ride first, then queues its upload.
 */
internal suspend fun renameAndEnqueue(
    repository: RideRepository,
    ride: FinishedRide,
    chosen: String,
    context: Context,
) {
    repository.rename(ride.rideId, chosen)
    UploadScheduler.enqueue(context, ride.rideId, true)
}
