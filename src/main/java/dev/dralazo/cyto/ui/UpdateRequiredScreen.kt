/*
 * Renders a full-screen notice, centred in both directions, saying this build is no longer
 * supported, with a button that opens the install page built from Network.webBaseUrl.
 */
package dev.dralazo.cyto.ui

import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.dralazo.cyto.net.Network

/**
 * Screen shown when this build is no longer supported; the button opens
 * the install page in a browser.
 */
@Composable
fun UpdateRequiredScreen() {
    // The context is read during composition because the click lambda runs later, outside
    // composable scope, where LocalContext cannot be read; the captured context then starts the
    // activity.
    val context = LocalContext.current
    // spacedBy with CenterVertically puts a 16dp gap between the children and centres the whole
    // group vertically on the screen.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Update Cyto", style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(
            "This version of Cyto is no longer supported. Install the latest build to carry on recording.",
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            "Rides already on this phone are safe and will upload once you update.",
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // The target is webBaseUrl followed by /install, and ACTION_VIEW leaves the choice of app
        // that handles it to the system.
        Button(
            onClick = {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("${Network.webBaseUrl}/install"))
                )
            },
        ) { Text("Download & install") }
    }
}
