/*
 * Signs in, stores a finished Run and opens the app, whose list screen queues the upload. It
 * checks that the activity reaching fixture.server carries the ride's type, name, start time and
 * distance. It then checks that the returned id and URL are stored on the ride, and that the list
 * shows the ride once, without the on-phone label.
 */
package dev.dralazo.cyto

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()
    private val repository get() = RideRepository(CytoDatabase.get(AppFixture.context).rideDao())

    private fun uploadState(rideId: String): WorkInfo.State? =
        WorkManager.getInstance(AppFixture.context).getWorkInfosForUniqueWork("upload-$rideId").get().lastOrNull()?.state

    @Test
    fun finishedRideUploadsAndShowsOnceAsSynced() {
        signInThroughApi("uploader@mail.example")
        val rideId = storeRide("Run")
        // Read before the launch, as the values the upload must carry.
        val ride = runBlocking { repository.ride(rideId) }!!
        ActivityScenario.launch(MainActivity::class.java).use {
            // Opening the list queues the pending ride.
            compose.waitFor { uploadState(rideId) == WorkInfo.State.SUCCEEDED }
            val stored = runBlocking { repository.ride(rideId) }!!
            val activity = fixture.server.accounts.getValue("uploader@mail.example").activities.getValue(stored.uploadedActivityId!!)
            // The stored URL is the server's base URL plus /activities/ and the id it returned.
            assertEquals("${fixture.server.baseUrl}/activities/${stored.uploadedActivityId}", stored.uploadedActivityUrl)
            assertEquals("Run", activity.getValue("activityType").jsonPrimitive.content)
            assertEquals(ride.activityName, activity.getValue("activityName").jsonPrimitive.content)
            assertEquals(
                java.time.Instant.ofEpochMilli(ride.startedAtEpochMillis).toString().substring(0, 19) + "Z",
                activity.getValue("startDate").jsonPrimitive.content,
            )
            // Within 0.01 m, after the distance has been through the JSON text.
            assertEquals(ride.distanceMetres!!, activity.getValue("distance").jsonPrimitive.content.toDouble(), 0.01)

            compose.waitForText(ride.activityName!!)
            // With useUnmergedTree each text node counts on its own, so a count of 1 means the
            // ride is listed once.
            assertEquals(1, compose.onAllNodesWithText(ride.activityName!!, useUnmergedTree = true).fetchSemanticsNodes().size)
            // No node says "On this phone" once the upload has succeeded.
            assertEquals(0, compose.onAllNodesWithText("On this phone", useUnmergedTree = true).fetchSemanticsNodes().size)
        }
    }
}
