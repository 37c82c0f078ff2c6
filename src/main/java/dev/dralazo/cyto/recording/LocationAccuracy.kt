package dev.dralazo.cyto.recording

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * The quality is read from the estimated accuracy in metres: ten or better
 * is good, up to twenty-five fair, anything worse poor. A null accuracy
 * (no fix yet) gives [FixQuality.Searching].
 */
fun qualityOf(accuracyMetres: Float?): FixQuality = when {
    accuracyMetres == null -> FixQuality.Searching
    // Bounds are inclusive and checked in order: 10.0 is Good, 25.0 Fair, 25.1 Poor.
    accuracyMetres <= 10f -> FixQuality.Good
    accuracyMetres <= 25f -> FixQuality.Fair
    else -> FixQuality.Poor
}

/**
 * The latest estimated location accuracy in metres.
 *
 * Null until the first fix arrives, and while inactive or without fine
 * location permission. Location updates are subscribed only while [active].
 */
@Composable
fun rememberLocationAccuracy(active: Boolean): Float? {
    val context = LocalContext.current
    val accuracy = remember { mutableStateOf<Float?>(null) }

    // Keyed on active, so toggling it disposes the old subscription; permission is read only here,
    // so a later grant takes effect on the next change.
    DisposableEffect(active) {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

        if (!active || !granted) {
            // Cleared so a stale reading isn't shown while inactive or without permission.
            accuracy.value = null
            onDispose { }
        } else {
            val client = LocationServices.getFusedLocationProviderClient(context)
            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // Fixes without an accuracy are skipped, leaving the previous value in place.
                    result.lastLocation?.takeIf { it.hasAccuracy() }?.let {
                        accuracy.value = it.accuracy
                    }
                }
            }

            client.requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, PROBE_INTERVAL_MILLIS)
                    .build(),
                callback,
                Looper.getMainLooper(),
            )

            // Removes the same callback instance, ending updates when active changes or the
            // composable leaves composition.
            onDispose { client.removeLocationUpdates(callback) }
        }
    }

    return accuracy.value
}

private const val PROBE_INTERVAL_MILLIS = 1_000L
