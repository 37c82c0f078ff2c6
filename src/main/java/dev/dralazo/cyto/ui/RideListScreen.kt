/*
 * Shows the signed-in user's activity list. The caller supplies the load state and the selected
 * filter; this screen only reports chip taps back through onFilter. RideListScreen turns an
 * ActivityListState into one of three bodies: a blank while loading, an empty message, or a lazy
 * list. The list has a weekly summary, filter chips, and activities grouped by month, with each
 * item shown as a card built by cardModel. A top bar and a fixed Start bar sit around that body.
 * The account button opens a sign-out dialog whose confirm path calls logOut in a coroutine.
 */
package dev.dralazo.cyto.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.dralazo.cyto.core.ActivityGrouping
import dev.dralazo.cyto.core.ActivityItem
import dev.dralazo.cyto.core.ActivityListState
import dev.dralazo.cyto.core.ActivitySync
import dev.dralazo.cyto.core.Figures
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.recording.RecordingState
import dev.dralazo.cyto.ui.components.ActivityCard
import dev.dralazo.cyto.ui.components.ActivityCardModel
import dev.dralazo.cyto.ui.components.AuthLink
import dev.dralazo.cyto.ui.components.StartControl
import dev.dralazo.cyto.ui.components.StatSize
import dev.dralazo.cyto.ui.components.StatTile
import dev.dralazo.cyto.ui.components.SyncState
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme
import dev.dralazo.cyto.upload.UploadScheduler
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Chip labels in display order. accepts matches three of them to a type, and "All" falls through
 * to showing everything.
 */
val ACTIVITY_FILTERS = listOf("All", "Rides", "Runs", "Walks")

/**
 * Matches a chip label to an activity type, ignoring case, so "Rides" accepts "ride" or "RIDE" but
 * not "Run". Any unrecognised filter string accepts every activity.
 */
private fun accepts(filter: String, activityType: String): Boolean = when (filter) {
    "Rides" -> activityType.equals("Ride", ignoreCase = true)
    "Runs" -> activityType.equals("Run", ignoreCase = true)
    "Walks" -> activityType.equals("Walk", ignoreCase = true)
    else -> true
}

/** The one mapping an activity onto its card. */
internal fun cardModel(activity: ActivityItem) = ActivityCardModel(
    title = activity.title,
    typeAndWhen = ActivityGrouping.cardTimestamp(activity.startedAtEpochMillis, activity.timezoneId),
    sync = syncStateOf(activity.sync).inList(),
    distanceMetres = activity.distanceMetres?.let { BigDecimal.valueOf(it) },
    movingSeconds = activity.movingSeconds,
    isPaced = Figures.isPaced(activity.activityType),
    routePolyline = activity.routePolyline,
)

/**
 * The when has no else branch, so adding a value to ActivitySync stops this from compiling until
 * the new value is given a SyncState.
 */
private fun syncStateOf(sync: ActivitySync): SyncState = when (sync) {
    ActivitySync.Synced -> SyncState.Synced
    ActivitySync.Uploading -> SyncState.Uploading
    ActivitySync.OnThisPhone -> SyncState.OnThisPhone
}

/**
 * Derives everything from state and filter on each recomposition. The filtered list drives both
 * the list and the weekly totals. The sign-out count uses the unfiltered list.
 */
@Composable
fun RideListScreen(
    state: ActivityListState,
    filter: String,
    onFilter: (String) -> Unit,
    onRecord: () -> Unit,
    onSignedOut: () -> Unit,
    onOpen: (ActivityItem) -> Unit,
) {
    // Kept across recompositions by remember but not across a configuration change, so rotating
    // the phone closes an open sign-out dialog.
    var signOutPrompt by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the screen leaves composition, including a
    // logout still in progress.
    val scope = rememberCoroutineScope()
    // Recover pending uploads whenever the list opens.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // state or filter change. It passes the ride id of any recording in progress, or null when
        // RecordingState holds no value.
        UploadScheduler.recoverAndEnqueuePending(context, RecordingState.current.value?.rideId)
    }
    // Read on every recomposition and passed to WeekSummary as the reference day for the current
    // week.
    val today = LocalDate.now()
    // Loading and Empty both give an empty list here, so the sign-out dialog reports zero pending
    // uploads in those states.
    val all = if (state is ActivityListState.Ready) state.activities else emptyList()
    // Choosing "Runs" narrows the "This week" totals to runs as well as the list below them.
    val visible = all.filter { accepts(filter, it.activityType) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
    ) {
        TopBar(
            onAccount = { signOutPrompt = true },
        )
        // weight(1f) gives this box whatever height the top bar and Start bar leave, so only the
        // middle area scrolls.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            when (state) {
                // Nothing is shown while loading.
                is ActivityListState.Loading -> {}
                is ActivityListState.Empty -> EmptyState()
                is ActivityListState.Ready -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = CytoSizes.screenGutter,
                        end = CytoSizes.screenGutter,
                        bottom = CytoSpacing.space5,
                    ),
                    verticalArrangement = Arrangement.spacedBy(CytoSpacing.space3),
                ) {
                    item { WeekSummary(visible, today) }
                    item { FilterChips(filter, onFilter) }
                    // A filter that matches nothing still shows the summary and the chips, so the
                    // user can switch back. This differs from the Empty state, which has no chips.
                    if (visible.isEmpty()) {
                        item { NothingMatched(filter) }
                    } else {
                        // groupBy keeps each activity's original order inside its month.
                        // toSortedMap then emits the months in the ascending natural order of the
                        // monthKey values.
                        val groups = visible.groupBy {
                            ActivityGrouping.monthKey(it.startedAtEpochMillis, it.timezoneId)
                        }
                        groups.toSortedMap().forEach { (_, inMonth) ->
                            item { MonthHeading(inMonth) }
                            // Lazy list keys must be unique across the whole list, so two
                            // activities sharing a key would make LazyColumn throw.
                            items(inMonth, key = { it.key }) { activity ->
                                ActivityCard(cardModel(activity), onClick = { onOpen(activity) })
                            }
                        }
                    }
                }
            }
        }
        // Start never scrolls away.
        StartBar(onRecord = onRecord)
    }

    if (signOutPrompt) {
        // Counts both Uploading and OnThisPhone items across every activity, whatever filter is
        // selected.
        val notUploaded = all.count { it.sync != ActivitySync.Synced }
        SignOutDialog(
            notUploadedCount = notUploaded,
            onDismiss = { signOutPrompt = false },
            onDeleteAccount = {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("${Network.webBaseUrl}/account/delete"),
                    ),
                )
            },
            onConfirm = {
                signOutPrompt = false
                scope.launch {
                    logOut(context, onSignedOut)
                }
            },
        )
    }
}

/**
 * The round account button is at least touchMin in size, and tapping it only raises the sign-out
 * prompt.
 */
@Composable
private fun TopBar(onAccount: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CytoSizes.screenGutter, vertical = CytoSpacing.space3),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Your activities", style = MaterialTheme.typography.headlineSmall)
        Surface(
            onClick = onAccount,
            modifier = Modifier.size(CytoSizes.touchMin),
            shape = CircleShape,
            color = CytoTheme.colors.surfaceMembrane,
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                FigureGlyph(FigureKind.StandingLive)
            }
        }
    }
}

/** "This week" totals over the listed activities. */
@Composable
private fun WeekSummary(visible: List<ActivityItem>, today: LocalDate) {
    // Week membership is decided by ActivityGrouping.isInWeek against today, using each activity's
    // own timezone.
    val inWeek = visible.filter { ActivityGrouping.isInWeek(it.startedAtEpochMillis, it.timezoneId, today) }
    // A missing distance counts as zero: one activity of 5000 m plus one with none totals 5000.0.
    val weekDistance = inWeek.sumOf { it.distanceMetres ?: 0.0 }
    // Sums as Int with nulls counted as 0, and is only widened to Long when formatted below.
    val weekSeconds = inWeek.sumOf { it.movingSeconds ?: 0 }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = CytoTheme.colors.surfaceMembrane,
    ) {
        Column(
            modifier = Modifier.padding(CytoSpacing.space4),
            verticalArrangement = Arrangement.spacedBy(CytoSpacing.space3),
        ) {
            Text("This week", style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                StatTile(
                    label = "Distance",
                    value = Figures.kilometres(BigDecimal.valueOf(weekDistance)),
                    unit = "km",
                    size = StatSize.Medium,
                )
                StatTile(label = "Time", value = Figures.durationOf(weekSeconds.toLong()), size = StatSize.Medium)
                StatTile(label = "Activities", value = inWeek.size.toString(), size = StatSize.Medium)
            }
        }
    }
}

/** Chips filter what is listed. */
@Composable
private fun FilterChips(filter: String, onFilter: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space2)) {
        for (chip in ACTIVITY_FILTERS) {
            // Selection is an exact string match, so a filter outside ACTIVITY_FILTERS highlights
            // no chip while accepts shows everything.
            val selected = chip == filter
            Surface(
                onClick = { onFilter(chip) },
                shape = CircleShape,
                color = if (selected) CytoTheme.colors.surfaceMembrane
                else MaterialTheme.colorScheme.surface,
                border = BorderStroke(
                    CytoSizes.borderWidth,
                    if (selected) MaterialTheme.colorScheme.primary
                    else CytoTheme.colors.borderStrong,
                ),
            ) {
                Text(
                    text = chip,
                    modifier = Modifier.padding(
                        horizontal = CytoSpacing.space3,
                        vertical = CytoSpacing.space2,
                    ),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

@Composable
private fun MonthHeading(inMonth: List<ActivityItem>) {
    // inMonth is never empty, because groupBy only makes groups that hold at least one activity.
    val distance = inMonth.sumOf { it.distanceMetres ?: 0.0 }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = CytoSpacing.space3),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The first activity stands for the whole month, since every activity in the group shares
        // its month key.
        Text(
            ActivityGrouping.monthLabel(inMonth.first().startedAtEpochMillis, inMonth.first().timezoneId),
            style = MaterialTheme.typography.titleSmall,
        )
        // The month's count and distance.
        Text(
            "${inMonth.size} \u00b7 ${Figures.kilometres(BigDecimal.valueOf(distance))} km",
            style = CytoTheme.metrics.small,
            color = CytoTheme.colors.textMuted,
        )
    }
}

@Composable
private fun NothingMatched(filter: String) {
    // Lowercases the chip label, so "Walks" reads "No walks yet."
    Text(
        text = "No ${filter.lowercase()} yet.",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = CytoSpacing.space7),
        style = MaterialTheme.typography.bodyLarge,
        color = CytoTheme.colors.textMuted,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun EmptyState() {
    // spacedBy with CenterVertically centres the two lines as a block inside the full-size column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = CytoSpacing.space8),
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space2, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "No activities yet",
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
        Text(
            "Your first one starts with the Start button.",
            style = MaterialTheme.typography.bodyMedium,
            color = CytoTheme.colors.textMuted,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun StartBar(onRecord: () -> Unit) {
    // Placed after the weighted box in the outer column, so it stays pinned at the bottom whatever
    // the list's scroll position.
    Surface(
        color = MaterialTheme.colorScheme.background,
        shadowElevation = 0.dp,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(CytoSizes.screenGutter),
        ) {
            StartControl(label = "Start", onStart = onRecord)
        }
    }
}

/**
 * Confirms signing out, saying first how many activities have not
 * uploaded yet.
 */
@Composable
private fun SignOutDialog(
    notUploadedCount: Int,
    onDismiss: () -> Unit,
    onDeleteAccount: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside, pressing back, and "Keep me signed in" all call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Sign out") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(CytoSpacing.space4)) {
                // Wording depends on the count: 0 gives the sign-back-in line, 1 gives "1 activity
                // has not uploaded yet…", and 3 gives "3 activities have…".
                Text(
                    if (notUploadedCount == 0) {
                        "You can sign back in with your email any time."
                    } else {
                        "$notUploadedCount ${
                            if (notUploadedCount == 1) "activity has" else "activities have"
                        } not uploaded yet. They stay on this phone and go up when you sign in again."
                    },
                )
                // Deletion is a web page.
                AuthLink(
                    label = "Delete my account",
                    onClick = onDeleteAccount,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Sign out") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Keep me signed in") }
        },
    )
}
