/*
 * Covers uploads in harder cases: no reachable server, a session the server does not know, and
 * sending again a ride already uploaded. Rides are stored with storeRide, and each upload is
 * unique WorkManager work named upload-<rideId>. Each test waits on the last WorkInfo for that
 * name and on the stored ride to see what the worker did.
 */
package dev.dralazo.cyto

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.upload.UploadScheduler
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadRecoveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()
    private val repository get() = RideRepository(CytoDatabase.get(AppFixture.context).rideDao())

    private fun upload(rideId: String): WorkInfo? =
        WorkManager.getInstance(AppFixture.context).getWorkInfosForUniqueWork("upload-$rideId").get().lastOrNull()

    /** A session cookie the stand-in never issued. */
    private fun storeUnknownSession() {
        AppFixture.context.getSharedPreferences("cyto-session", Context.MODE_PRIVATE).edit()
            .putString("session", "dralazo_flux_session=forged; path=/").commit()
    }

    @Test
    fun openingTheListClosesAnOrphanedRideAndRetriesWhileUnreachable() {
        storeUnknownSession()
        // A port with nothing listening, so every upload attempt fails to connect.
        Network.apiBaseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        // With finish = false the ride is left open, as if recording stopped without a finish.
        val rideId = storeRide("Walk", finish = false)
        val lastFix = runBlocking { repository.fixesFor(rideId) }.last().epochMillis
        ActivityScenario.launch(MainActivity::class.java).use {
            // After at least one run the work is still ENQUEUED: an unreachable server leads to a
            // retry, not a failure.
            compose.waitFor { (upload(rideId)?.runAttemptCount ?: 0) >= 1 }
            assertEquals(WorkInfo.State.ENQUEUED, upload(rideId)!!.state)
            val ride = runBlocking { repository.ride(rideId) }!!
            // The open ride is closed at the time of its last fix.
            assertEquals(lastFix, ride.finishedAtEpochMillis)
            assertEquals(4, ride.movingSeconds)
            // More than 40 m, which the stored fixes must span.
            assertTrue(ride.distanceMetres!! > 40)
            // The Walk type gives a suggested name ending in " walk".
            assertTrue(ride.activityName!!.endsWith(" walk"))
            assertNull(ride.uploadedActivityId)
        }
    }

    @Test
    fun withoutValidSessionTheUploadFailsAndStaysPending() {
        storeUnknownSession()
        // The server can be reached, but the stored cookie is unknown to it, so the upload is
        // refused and the work ends FAILED instead of retrying.
        Network.apiBaseUrl = fixture.server.baseUrl
        val rideId = storeRide()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitFor { upload(rideId)?.state == WorkInfo.State.FAILED }
            assertNull(runBlocking { repository.ride(rideId) }!!.uploadedActivityId)
            // The ride is still shown as kept only on the phone.
            compose.waitForText("On this phone")
        }
    }

    @Test
    fun uploadedRideGoesUpAgainOnlyForResend() {
        Network.apiBaseUrl = fixture.server.baseUrl
        signInThroughApi("resend@mail.example")
        val activities = fixture.server.accounts.getValue("resend@mail.example").activities
        val rideId = storeRide()
        UploadScheduler.enqueue(AppFixture.context, rideId)
        compose.waitFor { upload(rideId)?.state == WorkInfo.State.SUCCEEDED }
        val activityId = runBlocking { repository.ride(rideId) }!!.uploadedActivityId!!

        runBlocking { repository.rename(rideId, "Harbour loop") }
        // A plain enqueue after the rename does not send the ride again: the activity on the
        // server keeps its old name.
        UploadScheduler.enqueue(AppFixture.context, rideId)
        compose.waitFor { upload(rideId)?.state == WorkInfo.State.SUCCEEDED }
        assertTrue(activities.getValue(activityId).getValue("activityName").jsonPrimitive.content.endsWith(" ride"))

        UploadScheduler.enqueue(AppFixture.context, rideId, resend = true)
        compose.waitFor { upload(rideId)?.state == WorkInfo.State.SUCCEEDED }
        // The resend updates the same activity; no second activity is created.
        assertEquals(setOf(activityId), activities.keys)
        assertEquals("Harbour loop", activities.getValue(activityId).getValue("activityName").jsonPrimitive.content)

        // A ride forgotten before its upload ran leaves nothing to do.
        UploadScheduler.enqueue(AppFixture.context, "forgotten")
        compose.waitFor { upload("forgotten")?.state == WorkInfo.State.SUCCEEDED }
    }
}
