/*
 * Manual launcher run by the Robolectric runner. It shares AppRule's setup with the tests, opens
 * MainActivity and prints each screen's text to standard output instead of checking it.
 */
package dev.dralazo.cyto

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: Robolectric is the host. Starts the API stand-in, points the app at it,
 * launches MainActivity and prints the text of the screen it shows. With -Dstart.email=ADDRESS it
 * also asks for a sign-in code as a user would, then prints the next screen and the mailed code.
 * It asserts nothing and is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fixture = AppRule()

    @Test
    fun start() {
        val server = fixture.server
        println("API stand-in at ${server.baseUrl}")
        // use closes the scenario even on the early return below, because use is inline and runs
        // its cleanup on any exit.
        ActivityScenario.launch(MainActivity::class.java).use {
            printScreen()
            // Without the property, the run stops after printing the first screen.
            val email = System.getProperty("start.email") ?: return
            compose.onNodeWithText("you@mail.example").performTextInput(email)
            compose.onNodeWithText("Email me a code").performClick()
            // Either a mailed code or the sign-in button disappearing ends the wait, so a screen
            // change without any mail still gets printed; after ten seconds, waitUntil throws.
            compose.waitUntil(10_000) {
                server.outbox.isNotEmpty() || compose.onAllNodesWithText("Email me a code").fetchSemanticsNodes().isEmpty()
            }
            compose.waitForIdle()
            printScreen()
            server.outbox.forEach { println("Mailed to ${it.to}: ${it.code}") }
        }
    }

    private fun printScreen() {
        println("---- screen ----")
        // Walks the unmerged semantics tree level by level: each step yields the children of the
        // previous level, the sequence stops at an empty level, and flatten visits the nodes
        // breadth-first.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { nodes -> nodes.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                .flatten()
                .forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] $it") }
                }
        }
    }
}
