package dev.dralazo.cyto

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import dev.dralazo.cyto.core.ActivityGrouping
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.upload.UploadScheduler
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tall screen, so the lazy list composes every card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class ActivitiesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()
    /**
     * A getter, so each use reaches the database of the current test's application after AppRule
     * drops the previous instance.
     */
    private val repository get() = RideRepository(CytoDatabase.get(AppFixture.context).rideDao())
    private lateinit var email: String
    private lateinit var runId: String
    private lateinit var runActivityId: String

    /** A run recorded here and uploaded, and a ride on this phone alone. */
    @Before fun setUp() {
        email = "list${System.nanoTime()}@mail.example"
        signInThroughApi(email)
        runId = storeRide("Run")
        UploadScheduler.enqueue(AppFixture.context, runId)
        // The unique work name must match the one UploadScheduler uses, or single() throws.
        compose.waitFor {
            WorkManager.getInstance(AppFixture.context).getWorkInfosForUniqueWork("upload-$runId").get()
                .single().state == WorkInfo.State.SUCCEEDED
        }
        runActivityId = runBlocking { repository.ride(runId) }!!.uploadedActivityId!!
        storeRide("Ride", points = 3)
        // The run is already uploaded, so the only ride pending upload is the one just stored.
        runBlocking { repository.rename(repository.pendingUpload().single().rideId, "Ferry ride") }
    }

    /**
     * Counts over the unmerged tree, so text inside a merged card is matched node by node.
     */
    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().size

    @Test
    fun listMergesBothSourcesWithTotalsHeadingsAndFilters() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Ferry ride")
            compose.waitForText("This week")
            // The uploaded run shows once.
            compose.waitForText(" run", substring = true)
            assertEquals(1, count(" run", substring = true))
            val month = ActivityGrouping.monthLabel(System.currentTimeMillis(), java.time.ZoneId.systemDefault().id)
            compose.waitForText(month)
            // Month total: the run's five fixes make four steps of about 11.1 m (44.5 m) and the
            // ride's three fixes make two (22.2 m); together that is 66.7 m, shown as 0.07 km
            // across 2 activities.
            compose.waitForText("2 · 0.07 km")
            // There is one of each: the run's card shows a pace and the ride's card shows a speed.
            assertEquals(1, count("PACE"))
            assertEquals(1, count("AVG SPEED"))

            compose.onNodeWithText("Walks").performClick()
            compose.waitForText("No walks yet.")
            compose.onNodeWithText("Runs").performClick()
            // Under the Runs filter only the run's 44.5 m remains, rounded to 0.04 km.
            compose.waitForText("1 · 0.04 km")
            assertEquals(0, count("Ferry ride"))
        }
    }

    @Test
    fun detailShowsTheActivityAndBackReturns() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("Ferry ride")
            compose.onNodeWithText("Ferry ride").performClick()
            compose.waitForText("Details")
            assertTrue(count("Ride · ", substring = true) >= 1)
            listOf("DISTANCE", "MOVING", "AVG SPEED", "CLIMB", "ELAPSED", "Start time").forEach { assertEquals(it, 1, count(it)) }
            // A ride is not paced, so its detail shows AVG SPEED and no AVG PACE.
            assertEquals(0, count("AVG PACE"))
            // Goes back through the dispatcher, as the system back button would.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("This week")
        }
    }

    @Test
    fun deleteRemovesOnServerAndHereOnlyOnSuccess() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(" run", substring = true)
            compose.onNodeWithText(" run", substring = true, useUnmergedTree = true).performClick()
            compose.waitForText("Recorded with")
            // performScrollTo comes first because the button can sit below the visible part of the
            // detail; pressing Cancel first checks that dismissing the dialog leaves the activity
            // in place.
            compose.onNodeWithText("Delete activity").performScrollTo().performClick()
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("Delete activity").performClick()
            // Gone from the server already: the server's answer shows and nothing is forgotten.
            val held = fixture.server.accounts.getValue(email).activities.remove(runActivityId)!!
            compose.onNodeWithText("Delete").performClick()
            compose.waitForText("No such activity.")
            assertEquals(runActivityId, runBlocking { repository.ride(runId) }!!.uploadedActivityId)

            // Once the activity is restored on the server, the same deletion succeeds and both the
            // server and the local store lose it.
            fixture.server.accounts.getValue(email).activities[runActivityId] = held
            compose.onNodeWithText("Delete activity").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.waitForText("This week")
            assertTrue(runActivityId !in fixture.server.accounts.getValue(email).activities)
            assertNull(runBlocking { repository.ride(runId) })
            // The refreshed list no longer has it.
            compose.waitFor { count(" run", substring = true) == 0 }
            compose.waitForText("Ferry ride")
        }
    }
}
