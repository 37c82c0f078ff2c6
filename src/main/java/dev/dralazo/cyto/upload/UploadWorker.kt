/*
 * Background job that uploads one stored ride. It loads the ride and its fixes through
 * RideRepository, writes the fixes as a raw record, gzips that record and sends it with the ride's
 * envelope, then stores the returned activity id and URL. That stored id makes later runs skip the
 * ride unless resend is set.
 */
package dev.dralazo.cyto.upload

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import dev.dralazo.cyto.core.Gzip
import dev.dralazo.cyto.core.RawRecord
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.Network

/**
 * Sends one finished ride, queued by [UploadScheduler]: its envelope and its gzipped fix ledger.
 */
class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a ride id there is nothing a retry could send, so the work ends as failed.
        val rideId = inputData.getString("rideId") ?: return Result.failure()
        val repository = RideRepository(CytoDatabase.get(applicationContext).rideDao())
        // A ride forgotten since it was queued has nothing left to send.
        val ride = repository.ride(rideId) ?: return Result.success()
        // An uploaded ride goes up again only for a resend, such as after a rename.
        if (ride.uploadedActivityId != null && !inputData.getBoolean("resend", false)) return Result.success()
        val record = RawRecord.write(repository.fixesFor(rideId).map { it.toFix() })
        val outcome = Network.api(applicationContext)
            .upload(EnvelopeBuilder.build(ride).toJson(), Gzip.compress(record.toByteArray()))
        return when (outcome) {
            is ApiOutcome.Success -> {
                // Storing the id and URL marks the ride as uploaded for the uploadedActivityId
                // check above.
                repository.markUploaded(rideId, outcome.value.id, outcome.value.activityUrl)
                Result.success()
            }
            // Retried with the request's exponential back-off.
            is ApiOutcome.Transient -> Result.retry()
            // Unauthorized, Rejected and UpdateRequired won't change by retrying.
            else -> Result.failure()
        }
    }
}
