/*
 * Shows one recorded activity: a fixed back bar above a scrolling column with a header, route map,
 * stat tiles, detail rows and a delete button, all read from the passed ActivityItem. The confirm,
 * busy and message state drives the delete flow: the button opens a dialog, and its confirm action
 * starts a coroutine that asks the server to delete and then either removes the local row and
 * calls onDeleted or shows an error. The private helpers only lay out what the item already holds.
 */
package dev.dralazo.cyto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.style.TextAlign
import dev.dralazo.cyto.core.ActivityGrouping
import dev.dralazo.cyto.core.ActivityItem
import dev.dralazo.cyto.core.ActivitySync
import dev.dralazo.cyto.core.Figures
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.ui.components.AuthBackBar
import dev.dralazo.cyto.ui.components.FieldError
import dev.dralazo.cyto.ui.components.RouteMap
import dev.dralazo.cyto.ui.components.StatSize
import dev.dralazo.cyto.ui.components.StatTile
import dev.dralazo.cyto.ui.components.SyncBadge
import dev.dralazo.cyto.ui.components.SyncState
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme
import java.math.BigDecimal
import kotlinx.coroutines.launch

/**
 * Activity detail: header (title · date · sync badge), route map, stat grid, detail rows and a delete
 * action, all built from the [ActivityItem] passed in.
 *
 * Delete asks for confirmation, then calls the server; on success the local copy is forgotten and
 * [onDeleted] is called, otherwise an error message is shown and nothing is removed.
 */
@Composable
fun ActivityDetailScreen(
    activity: ActivityItem,
    onBack: () -> Unit,
    onDeleted: () -> Unit,
) {
    // The context is captured during composition so the coroutine below can build the network
    // client and database later.
    val context = LocalContext.current
    // The scope is tied to this composable, so a delete still in flight is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // These flags use remember, not rememberSaveable, so they keep their values across
    // recomposition but not across a configuration change.
    var confirm by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // Only the inner column scrolls, so the back bar stays in place at the top.
    Column(modifier = Modifier.fillMaxSize()) {
        AuthBackBar(onBack = onBack)
        // weight(1f) gives the scrolling column the height left under the bar, which provides the
        // bounded height verticalScroll needs.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = CytoSizes.screenGutter),
            verticalArrangement = Arrangement.spacedBy(CytoSpacing.space5),
        ) {
            // Header — title, date · sync badge.
            Column(verticalArrangement = Arrangement.spacedBy(CytoSpacing.space2)) {
                Text(activity.title, style = MaterialTheme.typography.headlineSmall)
                // The second line joins the type and the formatted start time with a middle dot,
                // using the activity's own timezone id.
                Text(
                    text = "${activity.activityType} · ${ActivityGrouping.cardTimestamp(activity.startedAtEpochMillis, activity.timezoneId)}",
                    color = CytoTheme.colors.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // syncBadge maps the data-layer sync value onto the badge component's own state
                // type.
                SyncBadge(state = syncBadge(activity.sync))
            }

            // Route map.
            RouteMap(polyline = activity.routePolyline)

            // Stat grid.
            Figures(activity)

            // Details rows.
            Details(activity)

            // The error text appears only after a failed delete and is cleared again when the next
            // delete is confirmed.
            message?.let { FieldError(it) }

            // The button only opens the dialog, and it is disabled while a request runs so a
            // second delete cannot start.
            TextButton(
                onClick = { confirm = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = CytoSpacing.space5),
                enabled = !busy,
            ) {
                Text(
                    text = if (busy) "Deleting…" else "Delete activity",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }

    // The dialog is drawn outside the column, so it shows whenever confirm is true, whatever the
    // scroll position.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        busy = true
                        message = null
                        scope.launch {
                            // Confirming clears the old message and sets busy before launching, so
                            // the button shows "Deleting…" for the whole request.
                            val api = Network.api(context)
                            val outcome = api.deleteActivity(activity.key)
                            // Only a Success outcome changes local data; any other outcome leaves
                            // the stored activity in place.
                            if (outcome is ApiOutcome.Success) {
                                val repository = RideRepository(
                                    CytoDatabase.get(context).rideDao(),
                                )
                                // The local copy is removed only after the server has confirmed
                                // the delete.
                                repository.forget(activity.key)
                                // busy is not reset on this path, so the button stays disabled
                                // after onDeleted runs.
                                onDeleted()
                            } else {
                                // On failure busy is reset first, so the user can try again.
                                busy = false
                                // A Rejected outcome without its own message, and any other
                                // outcome, falls back to the same generic text.
                                message = when (outcome) {
                                    is ApiOutcome.Transient ->
                                        transientMessage(outcome)
                                    is ApiOutcome.Rejected ->
                                        outcome.message ?: "That did not work. Please try again."

                                    else ->
                                        "That did not work. Please try again."
                                }
                            }
                        }
                    },
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Cancel") }
            },
            title = { Text("Delete this activity?") },
            text = {
                Text("This cannot be undone.")
            },
        )
    }
}

/**
 * The figures — two rows of stat tiles: distance, moving time and pace or speed, then climb and
 * elapsed time.
 */
@Composable
private fun Figures(activity: ActivityItem) {
    // Distance is wrapped as a BigDecimal once and shared by the distance, pace and speed tiles; a
    // null distance stays null, and the formatters receive it as is.
    val distance = activity.distanceMetres?.let { BigDecimal.valueOf(it) }
    Column(verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Calls such as Figures.kilometres resolve to the imported Figures object, not to this
            // composable of the same name.
            StatTile(label = "Distance", value = Figures.kilometres(distance), unit = "km", size = StatSize.Medium)
            StatTile(label = "Moving", value = Figures.duration(activity.movingSeconds), size = StatSize.Medium)
            // The third tile shows pace when Figures.isPaced accepts the activity type and speed
            // otherwise; both are computed from the same distance and moving time.
            if (Figures.isPaced(activity.activityType)) {
                StatTile(
                    label = "Avg pace",
                    value = Figures.pace(distance, activity.movingSeconds),
                    unit = "/km",
                    size = StatSize.Medium,
                )
            } else {
                StatTile(
                    label = "Avg speed",
                    value = Figures.speed(distance, activity.movingSeconds),
                    unit = "km/h",
                    size = StatSize.Medium,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The climb tile is built the same way as distance: nullable metres are wrapped as a
            // BigDecimal only when present.
            StatTile(
                label = "Climb",
                value = Figures.climb(activity.elevationGainMetres?.let { BigDecimal.valueOf(it) }),
                unit = "m",
                size = StatSize.Medium,
            )
            // Elapsed time uses the same duration formatter as moving time, so the two tiles read
            // alike.
            StatTile(label = "Elapsed", value = Figures.duration(activity.elapsedSeconds), size = StatSize.Medium)
            // Empty tile keeps the second row aligned with the first.
            StatTile(label = "", value = "", size = StatSize.Medium)
        }
    }
}

@Composable
private fun Details(activity: ActivityItem) {
    // The type and start-time rows are always listed, and "Recorded with" is added only when the
    // item has a value, so the list has two or three rows.
    val rows = buildList {
        add("Type" to activity.activityType)
        add("Start time" to ActivityGrouping.cardTimestamp(activity.startedAtEpochMillis, activity.timezoneId))
        activity.recordedWith?.let { add("Recorded with" to it) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(CytoSpacing.space3)) {
        Text("Details", style = MaterialTheme.typography.titleSmall)
        // Each row draws its own top divider, so a divider sits between every pair of rows and
        // above the first one.
        rows.forEach { (label, value) -> DetailRow(label, value) }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    Column {
        HorizontalDivider(thickness = CytoSizes.borderWidth, color = CytoTheme.colors.border)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = CytoSpacing.space3),
            horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space3),
            verticalAlignment = Alignment.Top,
        ) {
            // The label takes 40% of the row's width, for example 120dp of a 300dp row, and the
            // value gets what is left after the spacing, so values line up in one column.
            Text(
                label,
                color = CytoTheme.colors.textMuted,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth(0.4f),
            )
            Text(value, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Start)
        }
    }
}

/**
 * The when has no else branch, so it compiles only while it covers every ActivitySync value, and a
 * new value has to be mapped here.
 */
private fun syncBadge(sync: ActivitySync): SyncState = when (sync) {
    ActivitySync.Synced -> SyncState.Synced
    ActivitySync.Uploading -> SyncState.Uploading
    ActivitySync.OnThisPhone -> SyncState.OnThisPhone
}
