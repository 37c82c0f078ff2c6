/*
 * Renders the email step of sign-in and sends the typed address off to request a one-time code.
 * The field's text, a busy flag and an optional error message live in remembered state. The button
 * calls submit, which marks the screen busy and starts a coroutine that calls requestCode with the
 * trimmed address. Each ApiOutcome clears busy and then either passes the address and token to
 * onCodeSent or sets the message shown under the field.
 */
package dev.dralazo.cyto.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.ui.components.AuthField
import dev.dralazo.cyto.ui.components.AuthHeading
import dev.dralazo.cyto.ui.components.AuthScreen
import dev.dralazo.cyto.ui.components.FieldError
import dev.dralazo.cyto.ui.components.FieldLabel
import dev.dralazo.cyto.ui.components.StartControl

import kotlinx.coroutines.launch

/**
 * First sign-in step: captures an email and requests a one-time code.
 * On success the trimmed email and the returned attempt token are passed to [onCodeSent].
 */
@Composable
fun LoginScreen(onCodeSent: (email: String, attemptToken: String) -> Unit) {
    // Read here because CompositionLocal values can only be read in composable code, and the
    // coroutine in submit needs it for Network.api.
    val context = LocalContext.current
    // Scope is cancelled when this screen leaves composition, so a pending request then never
    // updates state or calls onCodeSent.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    // While true, both the field and the button are disabled, so a second request cannot start
    // before the first finishes.
    var busy by remember { mutableStateOf(false) }
    // Null means no FieldError is drawn.
    var message by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Set before launching so the screen disables and drops any old error on the very next
        // frame.
        busy = true
        message = null
        scope.launch {
            val addr = email.trim()
            when (val r = Network.api(context).requestCode(addr)) {
                is ApiOutcome.Success -> {
                    busy = false
                    onCodeSent(addr, r.value)
                }
                is ApiOutcome.UpdateRequired -> busy = false
                is ApiOutcome.Transient -> {
                    busy = false
                    message = transientMessage(r)
                }
                is ApiOutcome.Rejected -> {
                    busy = false
                    // A server-supplied reason is preferred; the generic text is used only when it
                    // is null.
                    message = r.message ?: "That did not work. Please try again."
                }
                is ApiOutcome.Unauthorized -> {
                    busy = false
                    message = "That did not work. Please try again."
                }
            }
        }
    }

    AuthScreen {
        Text("Cyto", style = MaterialTheme.typography.displayLarge)
        AuthHeading("Sign in or create an account", "Enter your email and we will send a one-time code. No password needed.")
        AuthField {
            FieldLabel("Email")
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("you@mail.example") },
                singleLine = true,
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
            )
            message?.let { FieldError(it) }
        }
        StartControl(
            label = if (busy) "Sending…" else "Email me a code",
            onStart = { submit() },
            enabled = !busy && email.trim().contains("@"),
        )
    }
}
