/*
 * Queues ride uploads as WorkManager jobs, one unique job per ride. Recovery first tidies stored
 * rides and then queues each ride still pending upload.
 */
package dev.dralazo.cyto.upload

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository

import java.util.concurrent.TimeUnit

object UploadScheduler {
    fun enqueue(context: Context, rideId: String, resend: Boolean = false) {
        // Input data carries the ride id and resend flag under the keys rideId and resend. The job
        // waits for a connection and backs off exponentially from 30 seconds.
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setInputData(Data.Builder().putString("rideId", rideId).putBoolean("resend", resend).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        // A resend replaces any queued upload of the same ride; otherwise an existing one is kept
        WorkManager.getInstance(context).enqueueUniqueWork(
            "upload-$rideId",
            if (resend) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    suspend fun recoverAndEnqueuePending(context: Context, activeRideId: String?) {
        val repository = RideRepository(CytoDatabase.get(context).rideDao())
        // Closing and backfilling run first, so pendingUpload reads rides after those updates.
        repository.closeOrphanedRides(activeRideId)
        repository.backfillMissingMetrics()
        // Queued without resend, so KEEP leaves any job already queued for that ride in place.
        repository.pendingUpload().forEach { ride -> enqueue(context, ride.rideId) }
    }
}
