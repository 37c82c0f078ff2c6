/*
 * Asks the user for a display name, sends it to the server and calls onNamed once the server
 * accepts it. Three remembered values drive the screen: name feeds the text field, busy locks the
 * field and button while a request runs, and error takes the place of the help text. submit sets
 * busy, clears error and starts the request in the screen's coroutine scope. Each outcome resets
 * busy, and the failure cases other than UpdateRequired set a message.
 */
package dev.dralazo.cyto.ui

import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.ui.components.AuthField
import dev.dralazo.cyto.ui.components.AuthHeading
import dev.dralazo.cyto.ui.components.AuthScreen
import dev.dralazo.cyto.ui.components.FieldError
import dev.dralazo.cyto.ui.components.FieldHelp
import dev.dralazo.cyto.ui.components.FieldLabel
import dev.dralazo.cyto.ui.components.StartControl
import dev.dralazo.cyto.ui.theme.CytoTheme

import kotlinx.coroutines.launch

@Composable
fun NameScreen(onNamed: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to the composition, so a request still running when the screen leaves is
    // cancelled before it can touch the state below.
    val scope = rememberCoroutineScope()

    // remember keeps these values across recompositions, but not across configuration changes.
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AuthScreen(appBar = null) {
        AuthHeading(
            title = "Welcome to Cyto",
            lead = "Your account is ready. What should we call you?",
        )

        AuthField {
            FieldLabel("Name")
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                enabled = !busy,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            // A set error hides the help text until the next submit clears it, even while the user
            // keeps typing.
            error?.let { FieldError(it) } ?: FieldHelp("Shown on your account.")
        }

        // submit reads name when it runs, so it sends whatever the field holds at the moment of
        // the tap.
        fun submit() {
            busy = true
            error = null
            scope.launch {
                // Trimming means "  Sam " is sent as "Sam".
                when (val outcome = Network.api(context).submitName(name.trim())) {
                    is ApiOutcome.Success -> {
                        busy = false
                        // busy is cleared before the callback so the field and button are usable
                        // again if this screen stays shown.
                        onNamed()
                    }
                    is ApiOutcome.Transient -> {
                        busy = false
                        error = transientMessage(outcome)
                    }
                    is ApiOutcome.Rejected -> {
                        busy = false
                        error = outcome.message ?: "That did not work. Please try again."
                    }
                    is ApiOutcome.Unauthorized -> {
                        busy = false
                        error = "That took too long. Please ask for a new code."
                    }
                    is ApiOutcome.UpdateRequired -> busy = false
                }
            }
        }

        // submit is only reachable from here, and the button stays disabled for a blank or
        // whitespace-only name, so such a name is never sent.
        StartControl(
            label = if (busy) "Setting up…" else "Continue",
            onStart = ::submit,
            enabled = !busy && name.isNotBlank(),
        )

        // weight comes from the content lambda's scope and takes the leftover space, which pushes
        // the terms line to the bottom.
        Spacer(Modifier.weight(1f))

        Text(
            text = termsLine(Network.webBaseUrl),
            color = CytoTheme.colors.textMuted,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A line with two underlined links to the terms and the privacy policy pages.
 */
private fun termsLine(webBaseUrl: String): AnnotatedString = buildAnnotatedString {
    // Both links share this one underline style.
    val style = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))

    append("By continuing you agree to the ")
    // The path is appended after a slash, so a base URL ending in a slash would produce a double
    // slash.
    withLink(LinkAnnotation.Url("$webBaseUrl/terms-and-conditions", style)) { append("terms") }
    append(" and the ")
    withLink(LinkAnnotation.Url("$webBaseUrl/privacy-policy", style)) { append("privacy notice") }
    append('.')
}
