/*
 * Works out where the location permission stands and shows the matching explanation screen.
 * locationStateOf checks the granted permissions first. If neither is granted, it combines a
 * stored "asked" flag with the rationale check to tell a request not yet made from one the system
 * will no longer prompt for. rememberLocationAsked sets that flag and locationPermissionsToRequest
 * gives the list to request. LocationPermissionScreen picks its text and main button from the
 * state and leaves onContinue and onNotNow to the caller, except that the blocked state opens the
 * app's settings page itself.
 */
package dev.dralazo.cyto.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import dev.dralazo.cyto.ui.components.StartControl
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme

private const val PREFERENCES = "cyto-permissions"
private const val ASKED = "location-asked"

fun locationStateOf(context: Context): LocationState {
    val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    val coarse = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    // Fine is checked first, so having both fine and coarse gives Granted, not Approximate.
    if (fine) return LocationState.Granted
    if (coarse) return LocationState.Approximate

    // The rationale check needs an Activity, so any other context, such as the application
    // context, reports CanAsk whenever location is not granted.
    val activity = context as? Activity ?: return LocationState.CanAsk
    val asked = context
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getBoolean(ASKED, false)
    val mayAskAgain =
        ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )

    // The rationale check is false both before the first request and after a permanent denial, and
    // the stored flag separates the two. Never asked gives CanAsk; asked and denied once
    // (rationale true) gives CanAsk; asked and rationale false gives Blocked.
    return if (asked && !mayAskAgain) LocationState.Blocked else LocationState.CanAsk
}

/**
 * The caller should call this when it makes the request, because locationStateOf only returns
 * Blocked once this flag is true. Nothing here clears it again.
 */
fun rememberLocationAsked(context: Context) {
    context
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit { putBoolean(ASKED, true) }
}

fun locationPermissionsToRequest(): Array<String> {
    val locations = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // Notification permission is requested at runtime only from API 33 on, so older versions get a
    // two-entry array.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        locations += Manifest.permission.POST_NOTIFICATIONS
    }
    return locations.toTypedArray()
}

@Composable
fun LocationPermissionScreen(
    state: LocationState,
    onContinue: () -> Unit,
    onNotNow: () -> Unit,
) {
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(CytoSizes.screenGutter),
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        // CanAsk and Granted both fall to the else branch and get the first-time explanation.
        when (state) {
            LocationState.Approximate -> {
                Heading("Precise location is off")
                Body(
                    "With approximate location, Cyto only knows roughly where you are, so " +
                        "distance and your route would be wrong.",
                )
                StartControl(label = "Turn on precise location", onStart = onContinue)
            }

            LocationState.Blocked -> {
                Heading("Location is turned off for Cyto")
                Body(
                    "Recording needs it. You can turn it on in Settings, under Permissions, " +
                        "then Location.",
                )
                Body(
                    "Everything else still works: your activities, editing, and adding one " +
                        "by hand on the web.",
                )
                StartControl(
                    label = "Open settings",
                    onStart = { context.startActivity(appSettings(context)) },
                )
            }

            else -> {
                Heading("Cyto needs your location to record")
                Body("It is how distance, speed and your route are measured.")
                Reason(
                    title = "Only while you are recording",
                    body = "From Start until Finish. Never at other times.",
                )
                Reason(
                    title = "With the screen off",
                    body = "Recording carries on in your pocket, and a notification shows it " +
                        "is running.",
                )
                Reason(title = "Yours", body = "Routes are saved to your account and are not shared with anyone.")
                StartControl(label = "Continue", onStart = onContinue)
            }
        }

        TextButton(onClick = onNotNow, modifier = Modifier.align(Alignment.CenterHorizontally)) {
            // Only the label changes with the state; the button calls onNotNow in every case.
            Text(if (state == LocationState.Blocked) "Back to your activities" else "Not now")
        }
    }
}

/**
 * The "package" URI with this app's package name opens the details page for this app only.
 */
private fun appSettings(context: Context): Intent =
    Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
    )

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall)
}

@Composable
private fun Body(text: String) {
    Text(text, style = MaterialTheme.typography.bodyLarge, color = CytoTheme.colors.textBody)
}

@Composable
private fun Reason(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(body, style = MaterialTheme.typography.bodyMedium, color = CytoTheme.colors.textMuted)
    }
}
