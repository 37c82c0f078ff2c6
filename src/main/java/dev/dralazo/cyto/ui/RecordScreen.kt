/*
 * Runs the recording flow: a ready view for choosing an activity and starting, a live view of the
 * running recording's figures, and a naming dialog after finishing. RecordScreen observes
 * RecordingState.current. A null snapshot shows the ready view, a non-null one shows the live
 * view, and a pending permission prompt overrides both. Start, pause, resume and stop all go
 * through RecordingService, so the screen only draws what the shared state reports back. On
 * finish, the ride's identity is copied into local state before stopping, so the name dialog does
 * not depend on the snapshot.
 */
package dev.dralazo.cyto.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.dralazo.cyto.core.ActivityName
import dev.dralazo.cyto.core.Figures
import dev.dralazo.cyto.core.SummaryCalculator
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.recording.FixQuality
import dev.dralazo.cyto.recording.RecordingService
import dev.dralazo.cyto.recording.RecordingSnapshot
import dev.dralazo.cyto.recording.RecordingState
import dev.dralazo.cyto.recording.qualityOf
import dev.dralazo.cyto.recording.rememberLocationAccuracy
import dev.dralazo.cyto.ui.components.BoxedStatTile
import dev.dralazo.cyto.ui.components.FinishControl
import dev.dralazo.cyto.ui.components.MainControl
import dev.dralazo.cyto.ui.components.RecordControlRow
import dev.dralazo.cyto.ui.components.StartControl
import dev.dralazo.cyto.ui.components.StatSize
import dev.dralazo.cyto.ui.components.StatTile
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Record: pick an activity, press Start, watch the numbers, finish, name it.
 *
 * Location is checked when Start is pressed; without it the permission screen is shown instead of
 * a recording.
 */
private val ACTIVITY_TYPES = listOf("Ride", "Run", "Walk")

/**
 * Chooses one of three views from askingAgain, permission and the live snapshot, and overlays
 * NameDialog whenever a finished ride is pending; onDone is only called from the ready view's Back
 * link.
 */
@Composable
fun RecordScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // A null value means no recording is in progress; a recording started elsewhere still shows up
    // here, because the screen reads the shared state rather than its own.
    val liveSnapshot by RecordingState.current.collectAsStateWithLifecycle()
    var activityType by remember { mutableStateOf(ACTIVITY_TYPES.first()) }
    // Read once when first composed and refreshed after each permission request and on every Start
    // press, so a change made outside the app is picked up at those points.
    var permission by remember { mutableStateOf(locationStateOf(context)) }
    // True while the permission prompt should replace the ready or live view; it is set by a
    // refused Start or a still-refused request, and cleared by "Not now".
    var askingAgain by remember { mutableStateOf(false) }

    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Re-reads the actual state instead of using the launcher's result map, so a partial grant
        // counts only if locationStateOf reports Granted; anything else keeps the prompt up.
        permission = locationStateOf(context)
        askingAgain = permission != LocationState.Granted
    }

    // A plain local copy of the delegated state, so the when below can smart-cast it to non-null
    // in the else branch and the lambdas capture one fixed snapshot.
    val snapshot = liveSnapshot

    /**
     * Only listens for a fix while on the Ready screen with the permission already held.
     */
    val readyAccuracy = rememberLocationAccuracy(active = snapshot == null && permission == LocationState.Granted)

    // Held here rather than read from the snapshot, because the dialog needs rideId, type, start
    // time and zone even if the live state is cleared after the stop call.
    var finished by remember { mutableStateOf<FinishedRide?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(CytoSizes.screenGutter),
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4),
    ) {
        // Order matters: the permission prompt is checked first so it can appear over the ready
        // view, and the live view is only reached when a snapshot exists.
        when {
            // When the state is Blocked, Continue does nothing here and the user can only leave
            // with "Not now"; in every other state it records the ask and launches the system
            // request.
            askingAgain -> LocationPermissionScreen(
                state = permission,
                onContinue = {
                    if (permission != LocationState.Blocked) {
                        // Mark it only once it is actually being asked.
                        rememberLocationAsked(context)
                        permissionRequest.launch(locationPermissionsToRequest())
                    }
                },
                onNotNow = { askingAgain = false },
            )

            // Start does not launch the service directly when permission is missing; it flips
            // askingAgain, and the next composition shows the prompt instead.
            snapshot == null -> ReadyScreen(
                activityType = activityType,
                onPick = { activityType = it },
                accuracyMetres = readyAccuracy?.toDouble(),
                granted = permission == LocationState.Granted,
                onStart = onStart@{
                    // Never trust a cached answer. The user may have revoked it in system settings
                    // since we last looked.
                    permission = locationStateOf(context)
                    if (permission != LocationState.Granted) {
                        askingAgain = true
                        return@onStart
                    }
                    // Only starts the service; the view switches to the live screen once
                    // RecordingState emits a non-null snapshot.
                    RecordingService.start(context, activityType)
                },
                onBack = onDone,
            )

            else -> RecordingScreen(
                snapshot = snapshot,
                onPause = { RecordingService.pause(context) },
                onResume = { RecordingService.resume(context) },
                onFinish = {
                    // Keep our own copy of what the name dialog needs.
                    finished = FinishedRide(
                        rideId = snapshot.rideId,
                        activityType = snapshot.activityType,
                        startedAtEpochMillis = snapshot.startedAtEpochMillis,
                        timezoneId = snapshot.timezoneId,
                    )
                    RecordingService.stop(context)
                },
            )
        }
    }

    // The dialog is drawn outside the Column so it sits over whichever view is current; clearing
    // finished removes it.
    finished?.let { done ->
        NameDialog(
            ride = done,
            onDone = {
                finished = null
            },
        )
    }
}

/**
 * Stateless: the selected type, accuracy and permission flag all come from RecordScreen, and every
 * tap is reported back through the callbacks.
 */
@Composable
private fun ReadyScreen(
    activityType: String,
    onPick: (String) -> Unit,
    accuracyMetres: Double?,
    granted: Boolean,
    onStart: () -> Unit,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            ACTIVITY_TYPES.forEach { type ->
                TypeChip(label = type, selected = type == activityType, onClick = { onPick(type) })
            }
        }

        // The GPS chip is hidden without permission because accuracy is only collected when it is
        // granted, so showing it would only ever say the fix is missing.
        if (granted) {
            GpsChip(accuracyMetres = accuracyMetres)
        }

        // Takes whatever room the controls below leave it.
        MapGround(Modifier.weight(1f))

        StartControl(
            label = "Start $activityType",
            onStart = onStart,
        )

        // A plain text link under the button.
        TextButton(
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            Text("Back")
        }
    }
}

/**
 * Renders one snapshot as it is; each new emission from RecordingState recomposes it with fresh
 * figures.
 */
@Composable
private fun RecordingScreen(
    snapshot: RecordingSnapshot,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
) {
    // Decides, per activity type, whether rates are shown as time per kilometre or as km/h; the
    // same flag picks labels, units and formatters below.
    val paced = Figures.isPaced(snapshot.activityType)

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4),
    ) {
        // The paused banner takes the place of the recording chip, so only one status line shows
        // at a time.
        if (snapshot.isPaused) PausedBanner() else RecordingChip(snapshot.activityType)

        StatTile(
            label = "Distance",
            value = Figures.kilometres(snapshot.distanceMetres),
            unit = "km",
            size = StatSize.Hero,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space3),
            verticalAlignment = Alignment.Top,
        ) {
            BoxedStatTile(
                label = "Time",
                value = Figures.duration(snapshot.movingSeconds),
                size = StatSize.Medium,
                modifier = Modifier.weight(1f),
            )
            BoxedStatTile(
                label = if (paced) "Pace" else "Speed",
                value = currentRate(snapshot, paced),
                unit = if (paced) "/km" else "km/h",
                size = StatSize.Medium,
                modifier = Modifier.weight(1f),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space3),
            verticalAlignment = Alignment.Top,
        ) {
            // The average uses moving seconds, so paused time does not pull the average down.
            BoxedStatTile(
                label = if (paced) "Avg pace" else "Avg speed",
                value = if (paced) {
                    Figures.pace(snapshot.distanceMetres, snapshot.movingSeconds)
                } else {
                    Figures.speed(snapshot.distanceMetres, snapshot.movingSeconds)
                },
                unit = if (paced) "/km" else "km/h",
                size = StatSize.Medium,
                modifier = Modifier.weight(1f),
            )
            BoxedStatTile(
                label = "Climb",
                value = Figures.climb(snapshot.elevationGainMetres),
                unit = "m",
                size = StatSize.Medium,
                modifier = Modifier.weight(1f),
            )
        }

        MapGround(Modifier.weight(1f))

        // Finish is only offered while paused, so ending a recording takes a pause first; while
        // running, only Pause is available.
        if (snapshot.isPaused) {
            RecordControlRow(
                secondary = { FinishControl(onFinish = onFinish) },
                main = { MainControl(label = "Resume", onClick = onResume) },
                hint = "Hold Finish to end and save.",
            )
        } else {
            RecordControlRow(
                secondary = null,
                main = { MainControl(label = "Pause", onClick = onPause) },
                hint = null,
            )
        }
    }
}

/**
 * Shown after a ride has stopped; it suggests a default name and writes a new one only when the
 * user changes it.
 */
@Composable
private fun NameDialog(ride: FinishedRide, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the ride, so the suggestion is worked out once per finished ride and stays the same
    // while the user types.
    val suggestion = remember(ride) {
        ActivityName.default(
            activityType = ride.activityType,
            startedAtEpochMillis = ride.startedAtEpochMillis,
            zoneId = ride.timezoneId,
        )
    }
    // Starts as the suggestion and resets if a different ride is passed in.
    var name by remember(ride) { mutableStateOf(suggestion) }

    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Name this ${ride.activityType.lowercase()}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CytoSpacing.space2)) {
                Text(
                    text = "Saved. The name is yours to change.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = CytoTheme.colors.textMuted,
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val chosen = name.trim()
                    if (chosen.isNotEmpty() && chosen != suggestion) {
                        // A blank or whitespace-only entry, or one equal to the suggestion after
                        // trimming, skips the write entirely and just closes the dialog.
                        val repository = RideRepository(CytoDatabase.get(context).rideDao())
                        // The dialog closes straight away, without waiting for this save to
                        // finish. NonCancellable lets the save outlive the dialog's scope.
                        scope.launch(NonCancellable) { renameAndEnqueue(repository, ride, chosen, context) }
                    }
                    onDone()
                },
            ) {
                Text("Save name")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDone,
            ) {
                Text("Keep \"$suggestion\"")
            }
        },
    )
}

/** The rate right now; anything below a crawl counts as standing still. */
private fun currentRate(snapshot: RecordingSnapshot, paced: Boolean): String {
    // Because of precedence, the elvis applies only to the live speed: a paused snapshot always
    // yields 0.0, while a running one with no speed reading returns ABSENT at once.
    val mps = if (snapshot.isPaused) 0.0 else snapshot.currentSpeedMetresPerSecond ?: return Figures.ABSENT
    // With paced true, 2.5 m/s (if above the threshold) gives round(1000 / 2.5) = 400 seconds per
    // kilometre for durationOf. With paced false it gives 2.5 × 3.6 = "9.0" km/h.
    return when {
        // Below the moving threshold, a pace would grow without bound, so paced activities show
        // ABSENT while speed shows "0.0".
        mps < SummaryCalculator.MOVING_THRESHOLD_METRES_PER_SECOND -> if (paced) Figures.ABSENT else "%.1f".format(0.0)
        // Seconds per kilometre are rounded to a whole second before formatting, so 1000 / 3.0 =
        // 333.3 becomes 333.
        paced -> Figures.durationOf(Math.round(1_000.0 / mps))
        else -> "%.1f".format(mps * 3.6)
    }
}

/**
 * A pill with a small accent dot and the activity in lower case, e.g. "Recording ride".
 */
@Composable
private fun RecordingChip(activityType: String) {
    Surface(shape = CircleShape, color = CytoTheme.colors.accentWash) {
        Row(
            modifier = Modifier.padding(horizontal = CytoSpacing.space3, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(shape = CircleShape, color = CytoTheme.colors.accent, modifier = Modifier.size(8.dp)) {}
            Text(
                text = "Recording ${activityType.lowercase()}",
                style = MaterialTheme.typography.labelSmall,
                color = CytoTheme.colors.accentText,
            )
        }
    }
}

/**
 * Full-width notice shown instead of the recording chip while the snapshot is paused.
 */
@Composable
private fun PausedBanner() {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = CytoTheme.colors.accentWash,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = "Paused. The stopwatch is still.",
            modifier = Modifier.padding(horizontal = CytoSpacing.space3, vertical = 10.dp),
            style = MaterialTheme.typography.labelSmall,
            color = CytoTheme.colors.accentText,
        )
    }
}

/**
 * An empty bordered panel with no content; weight(1f) from the caller lets it take the leftover
 * height, and it never shrinks below 120 dp.
 */
@Composable
private fun MapGround(modifier: Modifier = Modifier) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = CytoTheme.colors.surfaceMap,
        border = BorderStroke(CytoSizes.borderWidth, CytoTheme.colors.border),
        modifier = modifier.fillMaxWidth().heightIn(min = 120.dp),
    ) {}
}

/**
 * Selection is shown only through fill and border colour; the label keeps the same colour either
 * way.
 */
@Composable
private fun TypeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Surface(
        shape = CircleShape,
        color = if (selected) CytoTheme.colors.surfaceMembrane else MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            CytoSizes.borderWidth,
            if (selected) MaterialTheme.colorScheme.primary else CytoTheme.colors.borderStrong,
        ),
        onClick = onClick,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = CytoSpacing.space4, vertical = CytoSpacing.space2),
        )
    }
}

/** "GPS fair · ±6 m": the fix at a glance. */
@Composable
private fun GpsChip(accuracyMetres: Double?) {
    // The accuracy is narrowed back to Float because qualityOf takes the same type that
    // rememberLocationAccuracy produced before RecordScreen widened it.
    val kind = qualityOf(accuracyMetres?.toFloat())
    val label = when (kind) {
        FixQuality.Searching -> "Looking for GPS"
        FixQuality.Poor -> "GPS poor"
        FixQuality.Fair -> "GPS fair"
        FixQuality.Good -> "GPS good"
    }
    // Rounds to whole metres, so 6.4 shows " · ±6 m"; with no accuracy the suffix is an empty
    // string and only the label shows.
    val accuracy = accuracyMetres?.let { " · ±${"%.0f".format(it)} m" }.orEmpty()
    Surface(shape = CircleShape, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
        Text(
            text = "$label$accuracy",
            style = MaterialTheme.typography.labelSmall,
            color = CytoTheme.colors.textBody,
            modifier = Modifier.padding(horizontal = CytoSpacing.space3, vertical = 6.dp),
        )
    }
}
