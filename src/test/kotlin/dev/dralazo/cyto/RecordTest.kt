/*
 * Exercises ride recording end to end under Robolectric: the location-permission screens, then
 * starting a ride, feeding simulated GPS fixes, pausing, resuming, finishing with a held press and
 * naming the ride. The app starts RecordingService through intents that Robolectric only records.
 * The test plays the host's part by taking each started intent and handing it to a
 * ServiceController, and by destroying the service after a stop. Stored fixes and rides are read
 * back through RideRepository and compared with RecordingState and the text on screen. setUp calls
 * signInThroughApi, so every test starts signed in.
 */
package dev.dralazo.cyto

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.recording.RecordingService
import dev.dralazo.cyto.recording.RecordingState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()
    /**
     * Cast so that shadowOf gives the application shadow, which records started services,
     * activities and permissions.
     */
    private val app get() = AppFixture.context as Application
    /**
     * Built again on each access from CytoDatabase.get(app), so reads see whatever the service has
     * written.
     */
    private val repository get() = RideRepository(CytoDatabase.get(app).rideDao())

    @Before fun setUp() {
        signInThroughApi()
    }

    /** Feeds one GPS fix a second after the last: the provider passes on at most one a second. */
    private fun feed(epochMillis: Long, latitude: Double, accuracy: Float = 6f) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.time = epochMillis
            it.latitude = latitude
            it.longitude = 13.4
            it.accuracy = accuracy
            // Read after the looper advanced, so each fix's elapsed time is a second past the
            // previous one's.
            it.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            it.speed = 5f
        })
        // Lets the UI and anything the fix triggered settle before the caller checks the state.
        compose.waitForIdle()
    }

    /** Does the host's part for the service intent the app started last. */
    private fun runStartedService(controller: ServiceController<RecordingService>?): ServiceController<RecordingService> {
        // Each call consumes the next recorded start intent, so it handles exactly one start
        // request.
        val intent = shadowOf(app).nextStartedService
        // With an existing controller, the same service instance gets the new intent; with null, a
        // new service is built and created before its first onStartCommand.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(RecordingService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun openReadyScreen() {
        compose.waitForText("Your activities")
        // Matching text and a click action together picks the clickable Start node only.
        compose.onNode(hasText("Start") and hasClickAction()).performClick()
        compose.waitForText("Start Ride")
    }

    /** Answers the app's last permission request as the system does, with the state granted now. */
    private fun answerPermissionRequest(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra(
                "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray(),
            )
        // Called by reflection with the request code and the answer intent, which hands the result
        // to the activity as a system reply would.
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), ClassParameter.from(Intent::class.java, answer),
        )
    }

    @Test
    fun locationPermissionScreensInTheirThreeForms() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openReadyScreen()
            compose.onNodeWithText("Start Ride").performClick()
            compose.waitForText("Cyto needs your location to record")

            compose.onNodeWithText("Continue").performClick()
            // Granting only coarse location before the answer leaves fine location denied, which
            // gives the precise-location screen.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            answerPermissionRequest(scenario)
            compose.waitForText("Precise location is off")

            compose.onNodeWithText("Turn on precise location").performClick()
            // Removing coarse as well leaves both denied, which gives the turned-off screen.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
            answerPermissionRequest(scenario)
            compose.waitForText("Location is turned off for Cyto")
            compose.onNodeWithText("Open settings").performClick()
            scenario.onActivity {
                // The settings intent opens this app's own details page, addressed by package
                // name.
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
                assertEquals("package:dev.dralazo.cyto", intent.dataString)
            }
            compose.onNodeWithText("Back to your activities").performClick()
            compose.waitForText("Start Ride")
        }
    }

    @Test
    fun recordPauseResumeFinishAndName() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openReadyScreen()
            // Back on the Ready screen returns to the list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            openReadyScreen()
            compose.onNodeWithText("Run").performClick()
            // The type chosen here is why the suggested names asserted later end with " ride".
            compose.onNodeWithText("Ride").performClick()
            // One fix before the start gives the GPS quality line: an accuracy of 6 shows as ±6 m.
            feed(1_000, 52.5)
            compose.waitForText("GPS good · ±6 m")

            // A double tap, both taps in before the service has stored its ride, records one ride.
            compose.onNodeWithText("Start Ride").performClick()
            compose.onNodeWithText("Start Ride").performClick()
            // The two taps leave two start intents; both are delivered to the same service, and
            // only one ride results.
            var service = runStartedService(null)
            runStartedService(service)
            compose.waitFor { RecordingState.current.value != null }
            compose.waitForText("Recording ride")
            // The service runs in the foreground, with the recording notification as its
            // foreground notification.
            val notification = shadowOf(service.get()).lastForegroundNotification
            assertEquals("Cyto is recording", shadowOf(notification).contentTitle)
            val rideId = RecordingState.current.value!!.rideId

            val t0 = System.currentTimeMillis()
            // A second apart, as a phone delivers them: each is in before the next comes.
            (0..4).forEach {
                feed(t0 + it * 1_000L, 52.5 + it * 0.0001)
                // fixCount reaching it + 1 proves that fix is counted before the next one is fed.
                compose.waitFor { RecordingState.current.value?.fixCount == it + 1 }
            }
            // Sequences run 0 to 4 in the order fed, with no gaps.
            assertEquals((0..4).toList(), runBlocking { repository.fixesFor(rideId) }.map { it.sequence })
            // Four legs of about 11.1 m.
            compose.waitForText("0.04")
            compose.waitForText("0:04")

            // Back does nothing while recording.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("Recording ride")

            compose.onNodeWithText("Pause").performClick()
            // Pause arrives as another start intent to the same service.
            service = runStartedService(service)
            compose.waitForText("Paused. The stopwatch is still.")
            val manager = app.getSystemService(NotificationManager::class.java)
            // Notification id 1 is the same notification, now titled for the pause.
            assertEquals("Cyto is paused", shadowOf(shadowOf(manager).getNotification(1)).contentTitle)
            // A fix while paused, far off at 52.6, is not stored: six fixes end up stored, five
            // before the pause and one after it.
            feed(t0 + 5_000, 52.6)

            compose.onNodeWithText("Resume").performClick()
            service = runStartedService(service)
            compose.waitForText("Recording ride")
            feed(t0 + 9_000, 52.5005)
            compose.waitFor { runBlocking { repository.fixesFor(rideId) }.size == 6 }
            val fixes = runBlocking { repository.fixesFor(rideId) }
            // Only the fix after the resume opens a new segment.
            assertEquals(listOf(false, false, false, false, false, true), fixes.map { it.startsSegment })

            pauseAndHoldFinish(service)
            // Waits until the stored ride has a distance before reading it.
            compose.waitFor { runBlocking { repository.ride(rideId) }?.distanceMetres != null }
            val ride = runBlocking { repository.ride(rideId) }!!
            assertNotNull(ride.finishedAtEpochMillis)
            // 4 s: the first segment spans t0 to t0 + 4000, the pause adds nothing, and the
            // one-fix segment after the resume has no span.
            assertEquals(4, ride.movingSeconds)
            assertTrue(ride.activityName!!.endsWith(" ride"))
            // No ride is left open once it is finished.
            assertEquals(emptyList<Any>(), runBlocking { CytoDatabase.get(app).rideDao().openRides() })
            // Finishing enqueues unique work named upload-<rideId>.
            compose.waitFor { WorkManager.getInstance(app).getWorkInfosForUniqueWork("upload-$rideId").get().isNotEmpty() }

            compose.onNode(hasSetTextAction()).performTextReplacement("Canal loop")
            compose.onNodeWithText("Save name").performClick()
            compose.waitFor { runBlocking { repository.ride(rideId) }?.activityName == "Canal loop" }
            compose.waitFor { compose.onAllNodesWithText("Name this ride").fetchSemanticsNodes().isEmpty() }
            compose.waitForText("Start Ride")
            // The upload goes again with the new name.
            compose.waitFor { fixture.server.accounts.values.any { account -> account.activities.values.any { "Canal loop" in it.toString() } } }

            // "Keep" leaves a second ride with its suggested name.
            compose.onNodeWithText("Start Ride").performClick()
            // A new service is built, since the first one was destroyed at the finish.
            service = runStartedService(null)
            compose.waitFor { RecordingState.current.value != null }
            val secondId = RecordingState.current.value!!.rideId
            pauseAndHoldFinish(service)
            // Matched by substring, because the Keep button's label carries more text than that
            // word.
            compose.onNodeWithText("Keep", substring = true).performClick()
            compose.waitForText("Start Ride")
            compose.waitFor { runBlocking { repository.ride(secondId) }?.activityName != null }
            assertTrue(runBlocking { repository.ride(secondId) }!!.activityName!!.endsWith(" ride"))
        }
    }

    /** Pauses, holds Finish past its 900 ms fill, and stops the service as the host would. */
    private fun pauseAndHoldFinish(service: ServiceController<RecordingService>) {
        compose.onNodeWithText("Pause").performClick()
        runStartedService(service)
        compose.onNodeWithText("Finish").performTouchInput { down(center) }
        // One second of looper time is more than the fill needs, so the finish fires before the
        // finger lifts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        compose.waitForIdle()
        compose.onAllNodes(isRoot())[0].performTouchInput { up() }
        // A stop request must have been recorded; nextStoppedService consumes it.
        assertNotNull(shadowOf(app).nextStoppedService)
        service.destroy()
        compose.waitForText("Name this ride")
    }
}
