/*
 * Launches MainActivity under Robolectric and checks which screen comes first: sign-in when no
 * session is stored, and the activities list when the cyto-session preferences hold a session
 * cookie.
 */
package dev.dralazo.cyto

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()

    @Test
    fun withoutSessionShowsLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Sign in or create an account").assertIsDisplayed()
            compose.onNodeWithText("Email me a code").assertIsDisplayed()
        }
    }

    @Test
    fun withStoredSessionShowsRides() {
        // commit writes synchronously, so the cookie is stored before the activity starts and
        // reads it.
        AppFixture.context.getSharedPreferences("cyto-session", Context.MODE_PRIVATE).edit()
            .putString("session", "dralazo_flux_session=old; path=/").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Your activities").assertIsDisplayed()
        }
    }
}
