package dev.dralazo.cyto

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.recording.RecordingState
import stubs.ApiStandIn

/**
 * One API stand-in for the test JVM. Robolectric gives each test a fresh application, while the
 * app's process-wide singletons outlive it: [fresh] drops them so the next use builds them anew.
 */
object AppFixture {
    val server: ApiStandIn by lazy { ApiStandIn().also { Network.apiBaseUrl = it.baseUrl } }

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun fresh(): ApiStandIn {
        listOf(Network::class.java to "jar", Network::class.java to "api", CytoDatabase::class.java to "instance")
            .forEach { (owner, name) -> owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        RecordingState.end()
        WorkManagerImpl.setDelegate(null)
        return server
    }
}

/** Waits until [text] shows, running what the stand-in's answers posted to the main looper. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    waitForIdle()
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
}

/** Signs in through the app's own API client (an account named [name]), as the sign-in screens would. */
fun signInThroughApi(email: String, name: String = "Rider") = kotlinx.coroutines.runBlocking {
    val api = Network.api(AppFixture.context)
    val token = (api.requestCode(email) as dev.dralazo.cyto.net.ApiOutcome.Success).value
    api.submitCode(email, AppFixture.server.outbox.last { it.to == email }.code, token)
    api.submitName(name)
    dev.dralazo.cyto.data.LocalRideOwner.claim(AppFixture.context, email)
}
