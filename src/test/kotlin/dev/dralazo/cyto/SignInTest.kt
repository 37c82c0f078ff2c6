/*
 * Drives the email-code sign-in screens against fixture.server. Its outbox keeps every code
 * mailed, and the tests also read its accounts and set its clock. Each test types an email, asks
 * for a code and types the code from the outbox. It then checks the cookie jar's session, the
 * screens that follow, the names stored on the server and the rules on asking again for a code.
 */
package dev.dralazo.cyto

import android.os.SystemClock
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import dev.dralazo.cyto.net.Network
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()
    /**
     * Set in setUp from the fixture, once the rule has run.
     */
    private lateinit var server: ApiStandIn

    @Before fun setUp() {
        server = fixture.server
    }

    private fun askForCode(typed: String) {
        // Types into the only text field on screen.
        compose.onNode(hasSetTextAction()).performTextInput(typed)
        compose.onNodeWithText("Email me a code").performClick()
    }

    /** Types the code last mailed to [email], once the code screen shows. */
    private fun enterCode(email: String, change: (String) -> String = { it }) {
        compose.waitForText("Enter the code")
        // The newest code mailed to that address; change lets a test alter it before it is typed.
        compose.onNode(hasSetTextAction()).performTextInput(change(server.outbox.last { it.to == email }.code))
    }

    @Test
    fun newAccountAsksForCodeSignsInAndChoosesName() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The spaces around the address are trimmed before it is sent, as the outbox check
            // below shows.
            askForCode("  new@mail.example ")
            compose.waitForText("Sent to new@mail.example.", substring = true)
            val mail = server.outbox.single { it.to.contains("new@") }
            assertEquals("new@mail.example", mail.to)

            // Adds one to each digit modulo 10, so 0429 becomes 1530: every digit is wrong and the
            // length is kept.
            enterCode(mail.to) { code -> code.map { '0' + (it - '0' + 1) % 10 }.joinToString("") }
            compose.waitForText("That code is not right, or it has expired.")
            // A wrong code leaves no session cookie.
            assertFalse(Network.cookieJar(AppFixture.context).hasSession())

            // Replacing the text with the right code is enough: sign-in follows with no button
            // press.
            compose.onNode(hasSetTextAction()).performTextReplacement(mail.code)
            compose.waitForText("Welcome to Cyto")
            assertTrue(Network.cookieJar(AppFixture.context).hasSession())

            compose.onNode(hasSetTextAction()).performTextInput("Ana")
            compose.onNodeWithText("Continue").performClick()
            compose.waitForText("Your activities")
            assertEquals("Ana", server.accounts.getValue("new@mail.example").name)
        }
        // The stored session opens the rides list on the next launch.
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForText("Your activities") }
    }

    @Test
    fun knownAccountGoesStraightToRides() {
        signInThroughApi("known@mail.example", "Ben")
        // With the cookies cleared, the launch starts at sign-in even though the account exists.
        Network.cookieJar(AppFixture.context).clear()
        // Past the re-send window of the code that signed in above.
        server.clock = { System.currentTimeMillis() + 120_000 }
        ActivityScenario.launch(MainActivity::class.java).use {
            askForCode("known@mail.example")
            enterCode("known@mail.example")
            // An account that already has a name skips the welcome step.
            compose.waitForText("Your activities")
        }
    }

    @Test
    fun serverRejectionShowsItsMessageAndDifferentEmailGoesBack() {
        ActivityScenario.launch(MainActivity::class.java).use {
            askForCode("twice@mail.example")
            // The code screen offers a way back to the email screen.
            compose.waitForText("Use a different email")
            compose.onNodeWithText("Use a different email").performClick()
            compose.waitForText("Sign in or create an account")
            askForCode("twice@mail.example")
            // Asking again for the same address within the window is refused, and the server's
            // message is shown.
            compose.waitForText("A code was sent a moment ago. Wait a minute before asking again.")
            assertEquals(1, server.outbox.count { it.to == "twice@mail.example" })
        }
    }

    @Test
    fun resendWaitsForTheCooldownAndUsesTheNewToken() {
        // The server's clock follows SystemClock, which idling the main looper advances, so the 60
        // s window passes in test time.
        server.clock = SystemClock::elapsedRealtime
        ActivityScenario.launch(MainActivity::class.java).use {
            askForCode("again@mail.example")
            compose.waitForText("Send a new code in 60s")
            compose.onNodeWithText("Send a new code in 60s").assertIsNotEnabled()

            // 61 s takes both the on-screen count and the server's window past their end.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
            compose.waitForText("Send a new code")
            compose.onNodeWithText("Send a new code").performClick()
            // Waits until the second code has been mailed.
            compose.waitUntil(10_000) { server.outbox.count { it.to == "again@mail.example" } == 2 }
            compose.waitForText("Send a new code in 60s")

            // Only the second token goes with the second code.
            enterCode("again@mail.example")
            compose.waitForText("Welcome to Cyto")
        }
    }
}
