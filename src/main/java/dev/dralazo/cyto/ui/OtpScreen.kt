/*
 * Shows the screen for typing in a one-time sign-in code sent to an email address, and submits the
 * code on its own once it is complete. Each edit in the code field updates code, and the effect
 * keyed on code sends it to the server together with the current token; success is passed to
 * onSignedIn, and any failure becomes the message shown under the field. The resend link asks for
 * a new code, swaps in the token it returns and restarts the cooldown countdown. busy is shared by
 * both requests, and it disables the field and links while either one is running.
 */
package dev.dralazo.cyto.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import dev.dralazo.cyto.core.SignInCode
import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.net.SignInOutcome
import dev.dralazo.cyto.ui.components.AuthBackBar
import dev.dralazo.cyto.ui.components.AuthField
import dev.dralazo.cyto.ui.components.AuthHeading
import dev.dralazo.cyto.ui.components.AuthLink
import dev.dralazo.cyto.ui.components.AuthScreen
import dev.dralazo.cyto.ui.components.CodeField
import dev.dralazo.cyto.ui.components.FieldError
import dev.dralazo.cyto.ui.components.FieldHelp
import dev.dralazo.cyto.ui.theme.CytoSpacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Enter the code from the email; it is submitted by itself on the sixth digit. */
@Composable
fun OtpScreen(
    email: String,
    attemptToken: String,
    onSignedIn: (SignInOutcome) -> Unit,
    onStartOver: () -> Unit,
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()

    // Held with remember, so a partly typed code does not survive recreation of the activity,
    // unlike token and sentAt.
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // The token rotates on a successful resend, so it is kept in saved state.
    var token by rememberSaveable { mutableStateOf(attemptToken) }
    // Each complete code is submitted only once.
    var submittedCode by remember { mutableStateOf<String?>(null) }

    // Resend cooldown, counted from when this screen first opened or the last resend.
    var sentAt by rememberSaveable { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The full cooldown only keeps resend disabled until the first tick; sentAt is saved and
    // waitSeconds is not, so the effect recomputes it.
    var waitSeconds by remember { mutableIntStateOf(SignInCode.RESEND_COOLDOWN_SECONDS) }
    // Keyed on sentAt, so each resend cancels the running loop and starts a new one; the loop ends
    // once the wait reaches zero, which enables the resend link.
    LaunchedEffect(sentAt) {
        while (true) {
            waitSeconds = SignInCode.resendWaitSeconds(sentAt, SystemClock.elapsedRealtime())
            if (waitSeconds == 0) break
            delay(1_000)
        }
    }

    // Runs again on every change to code; the guard skips incomplete codes, a code already sent,
    // and any time a request is in flight.
    LaunchedEffect(code) {
        if (!SignInCode.isComplete(code) || code == submittedCode || busy) return@LaunchedEffect
        // Recorded before the request, so a rejected code is not sent again until the user edits
        // it below full length.
        submittedCode = code
        busy = true
        message = null
        keyboard?.hide()
        // Uses token rather than attemptToken, so a code from a resent email is checked against
        // the token that came back with it.
        when (val outcome = Network.api(context).submitCode(email, code, token)) {
            is ApiOutcome.Success -> { busy = false; onSignedIn(outcome.value) }
            is ApiOutcome.UpdateRequired -> busy = false
            is ApiOutcome.Transient -> { busy = false; message = transientMessage(outcome) }
            is ApiOutcome.Rejected -> {
                // UpdateRequired above only clears busy and sets no message, while this branch
                // prefers the server's wording over the fallback.
                busy = false
                message = outcome.message ?: "That code is not right, or it has expired."
            }
            is ApiOutcome.Unauthorized -> { busy = false; message = "That code is not right, or it has expired." }
        }
    }

    AuthScreen(appBar = { AuthBackBar(onStartOver) }) {
        AuthHeading(
            title = "Enter the code",
            lead = "Sent to $email. It expires in ${SignInCode.EXPIRY_MINUTES} minutes.",
        )

        AuthField {
            // The field is disabled while busy, and it shows an error style for every message,
            // transient ones included.
            CodeField(
                value = code,
                onValueChange = { entered ->
                    // Editing the code is a new attempt, so an unchanged rejected code still retries.
                    if (!SignInCode.isComplete(entered)) submittedCode = null
                    code = entered
                },
                isError = message != null,
                enabled = !busy,
            )
            // Only one line is shown, in this order: the checking notice while busy, then any
            // error, then the default hint.
            if (busy) FieldHelp("Checking…") else message?.let { FieldError(it) }
                ?: FieldHelp("It continues by itself on the sixth digit.")
        }

        // Resend and start-over links; the resend one counts down while it waits instead of disappearing.
        Column(
            verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4),
            horizontalAlignment = Alignment.Start,
        ) {
            val mailHint = if (waitSeconds == 0) {
                "Send a new code"
            } else {
                "Send a new code in ${waitSeconds}s"
            }
            // Requires the countdown to be at zero and no submit or resend in flight, so the two
            // requests never overlap from this screen.
            AuthLink(mailHint, enabled = waitSeconds == 0 && !busy) {
                busy = true
                message = null
                // The request runs in the composition's scope rather than in a keyed effect, so
                // later changes to code do not cancel it.
                scope.launch {
                    when (val outcome = Network.api(context).requestCode(email)) {
                        is ApiOutcome.Success -> {
                            busy = false
                            // Clearing code and submittedCode lets the user type the new code,
                            // even if its digits match the old one.
                            token = outcome.value
                            code = ""
                            submittedCode = null
                            sentAt = SystemClock.elapsedRealtime()
                            // Set at once so the link is disabled right away, before the restarted
                            // effect's first tick.
                            waitSeconds = SignInCode.RESEND_COOLDOWN_SECONDS
                        }
                        is ApiOutcome.UpdateRequired -> busy = false
                        is ApiOutcome.Transient -> {
                            busy = false
                            message = transientMessage(outcome)
                        }
                        is ApiOutcome.Rejected -> {
                            busy = false
                            message = outcome.message ?: "That did not work. Please try again."
                            // A 422 restarts the local cooldown as well.
                            if (outcome.status == 422) {
                                sentAt = SystemClock.elapsedRealtime()
                                waitSeconds = SignInCode.RESEND_COOLDOWN_SECONDS
                            }
                        }
                        is ApiOutcome.Unauthorized -> {
                            busy = false
                            message = "That did not work. Please try again."
                        }
                    }
                }
            }
            // Also disabled while busy, so the user cannot leave in the middle of a request.
            AuthLink("Use a different email", enabled = !busy, onClick = onStartOver)
        }
    }
}
