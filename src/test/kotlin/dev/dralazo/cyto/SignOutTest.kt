/*
 * Signs in through the API, opens the app on the empty activities list and goes to the account
 * screen. There the delete button must open the web deletion page in a browser intent. Signing out
 * must end the session both on fixture.server and in the cookie jar, and return to sign-in.
 */
package dev.dralazo.cyto

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import dev.dralazo.cyto.net.Network
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignOutTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()

    @Test
    fun signOutEndsTheSessionAndShowsLogin() {
        val server = fixture.server
        signInThroughApi("leaving@mail.example")
        // signInThroughApi leaves exactly one session on the server.
        assertEquals(1, server.sessions.size)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForText("No activities yet")
            compose.onNodeWithText("You").performClick()
            compose.waitForText("You can sign back in with your email any time.")

            // Deletion is not done in the app; the button opens webBaseUrl plus /account/delete.
            compose.onNodeWithText("Delete my account").performClick()
            scenario.onActivity { activity ->
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("${Network.webBaseUrl}/account/delete", intent.dataString)
            }

            // Text and click action together pick the button among the nodes that say Sign out.
            compose.onNode(hasText("Sign out") and hasClickAction()).performClick()
            compose.waitForText("Sign in or create an account")
            // The server's session list is empty, so the sign-out reached the server and did not
            // only clear the local jar.
            assertTrue(server.sessions.isEmpty())
            assertFalse(Network.cookieJar(AppFixture.context).hasSession())
        }
    }
}
