package dev.dralazo.cyto

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import dev.dralazo.cyto.core.SummaryCalculator
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.FixRow
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.recording.RecordingState
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ApiStandIn

/** One API stand-in for the test JVM; Network reads its address once. */
object AppFixture {
    /**
     * lazy runs only once per JVM, so Network.apiBaseUrl is set on first access and never again.
     */
    val server: ApiStandIn by lazy { ApiStandIn().also { Network.apiBaseUrl = it.baseUrl } }

    /**
     * A getter, because Robolectric replaces the application for every test.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()
}

/**
 * Starts the stand-in for a test. Robolectric gives each test a fresh application, while the app's
 * process-wide singletons outlive it: after each test they are dropped, so the next test's
 * application builds them anew (WorkManager's through its initialisation provider).
 */
class AppRule : ExternalResource() {
    val server: ApiStandIn get() = AppFixture.server

    override fun before() {
        // Touched first so the base URL is set before any provider or any test code reaches
        // Network.
        AppFixture.server
        // The host's part at process start, which Robolectric leaves out: the manifest's content
        // providers are created (androidx.startup's, which starts WorkManager).
        val context = AppFixture.context
        // The device is online: its network reaches the internet, as WorkManager's network
        // constraint asks.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        // Each provider declared in the manifest is loaded by class name and created with its
        // ProviderInfo; a null provider list skips this step.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    override fun after() {
        // Clears private static fields by reflection, so renaming any of these fields in Network
        // or CytoDatabase makes getDeclaredField throw here.
        listOf(Network::class.java to "jar", Network::class.java to "api", CytoDatabase::class.java to "instance")
            .forEach { (owner, name) -> owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        RecordingState.end()
        // Drops WorkManager's singleton so that the next application's startup provider builds a
        // fresh one.
        WorkManagerImpl.setDelegate(null)
    }
}

/**
 * Waits until [condition] holds, letting the main looper's clock follow the wall clock meanwhile, so
 * that frames and delayed work run while the stand-ins and the app's background threads answer.
 */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) {
    // Each poll moves the main looper's clock forward 10 ms; waitUntil throws if ten seconds pass
    // without the condition holding.
    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    waitForIdle()
    condition()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitFor { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the app's own API client (an account named [name]), as the sign-in screens would. */
fun signInThroughApi(email: String = "rider${System.nanoTime()}@mail.example", name: String = "Rider") = kotlinx.coroutines.runBlocking {
    val api = Network.api(AppFixture.context)
    // The cast throws if requesting a code does not succeed; the Success value is the token passed
    // to submitCode.
    val token = (api.requestCode(email) as dev.dralazo.cyto.net.ApiOutcome.Success).value
    api.submitCode(email, AppFixture.server.outbox.last { it.to == email }.code, token)
    api.submitName(name)
    // Claiming the address makes the local store belong to this account; claiming a different
    // address wipes the store, as DataTest shows.
    dev.dralazo.cyto.data.LocalRideOwner.claim(AppFixture.context, email)
}

/**
 * Stores a ride as the recording service does: started now, [points] (latitude steps north from
 * 52.5, one a second) appended in order, then finished with their metrics unless [finish] is false.
 */
fun storeRide(activityType: String = "Ride", points: Int = 5, finish: Boolean = true): String = kotlinx.coroutines.runBlocking {
    val repository = RideRepository(CytoDatabase.get(AppFixture.context).rideDao())
    val ride = repository.startRide(activityType)
    // nextSequence runs before each append, so rows are numbered 0 to points minus 1; 0.0001
    // degrees of latitude is about 11.1 m, one step per second.
    val rows = (0 until points).map {
        FixRow(
            rideId = ride.rideId, sequence = repository.nextSequence(ride.rideId),
            epochMillis = ride.startedAtEpochMillis + it * 1_000L, latitude = 52.5 + it * 0.0001, longitude = 13.4,
            altitudeMetres = 30.0, speedMetresPerSecond = 11.0, accuracyMetres = 5.0,
        ).also { row -> repository.appendFix(row) }
    }
    // With finish set to false, the ride is left unfinished.
    if (finish) repository.finishRide(ride.rideId, SummaryCalculator.summarise(rows.map { it.toFix() }))
    ride.rideId
}
