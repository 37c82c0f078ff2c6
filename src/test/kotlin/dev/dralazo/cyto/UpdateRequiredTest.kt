/*
 * Raises fixture.server's minimum version above the one the app sends, so calls are refused with
 * 426. It then checks that only the update screen shows, with no sign-in under it, and that its
 * button opens the install page under webBaseUrl.
 */
package dev.dralazo.cyto

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import dev.dralazo.cyto.net.Network
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Its own class, so its own JVM: UpdateGate has no way back once latched. */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()

    @Test
    fun refusedVersionShowsOnlyTheUpdateScreen() {
        val server = fixture.server
        // Above the 1.2.0 the app's client sends.
        server.minimumVersion = "1.3.0"
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The app's first call, the activities pull, already gets 426.
            compose.waitForText("Update Cyto")
            // The sign-in screen must not be shown at all.
            assertTrue(compose.onAllNodesWithText("Sign in or create an account").fetchSemanticsNodes().isEmpty())

            compose.onNodeWithText("Download & install").performClick()
            scenario.onActivity { activity ->
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("${Network.webBaseUrl}/install", intent.dataString)
            }
        }
    }
}
