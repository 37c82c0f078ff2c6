/*
 * Builds the list screen's state by combining rides stored in the local database, observed as a
 * flow, with activities fetched from the api. The account fetch runs in a LaunchedEffect keyed on
 * a counter. Calling the returned refresh lambda bumps that counter and restarts the fetch. Local
 * rows and remote activities are mapped by the two itemOf overloads. ActivityItems.listState then
 * merges them, along with a flag saying whether a fetch has finished.
 */
package dev.dralazo.cyto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.dralazo.cyto.core.ActivityItem
import dev.dralazo.cyto.core.ActivityItems
import dev.dralazo.cyto.core.ActivityListState
import dev.dralazo.cyto.core.ActivitySync
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.RideRepository
import dev.dralazo.cyto.data.RideRow
import dev.dralazo.cyto.net.ApiOutcome
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.net.RemoteActivity

/**
 * The list-screen model: what's on this phone plus what the api knows.
 *
 * On-phone rides come from [RideRepository.observeRides]; account activities
 * come from the api. Both are combined with [ActivityItems.listState].
 * [ActivityFeed.refresh] re-pulls the account list.
 */
@Composable
fun rememberActivityFeed(): ActivityFeed {
    val context = LocalContext.current
    // remember keeps one repository and flow across recompositions, so collection isn't restarted
    // each time.
    val rides = remember {
        RideRepository(CytoDatabase.get(context).rideDao()).observeRides()
    }
    // Stays null until the database flow first emits, so listState gets a null on-phone list until
    // then.
    val onPhone by rides.collectAsStateWithLifecycle(initialValue = null)

    // null until a pull succeeds; a failed pull keeps the previous list
    var accountPull by remember { mutableStateOf<List<ActivityItem>?>(null) }
    // true once a pull has finished, whether or not it succeeded
    var accountSettled by remember { mutableStateOf(false) }
    var pullCount by remember { mutableIntStateOf(0) }

    // Runs at first composition and again whenever pullCount changes; a new key cancels a fetch
    // still running. Only a Success outcome replaces accountPull, but accountSettled becomes true
    // after any outcome.
    LaunchedEffect(pullCount) {
        (Network.api(context).activities() as? ApiOutcome.Success)
            ?.let { accountPull = it.value.map(::itemOf) }
        accountSettled = true
    }

    val merged = ActivityItems.listState(
        onThisPhone = onPhone?.map(::itemOf),
        inYourAccount = accountPull,
        accountSettled = accountSettled,
    )
    // remember keeps the same lambda instance, so callers holding it keep bumping the same
    // counter.
    val refresh = remember { { pullCount += 1 } }
    return ActivityFeed(merged, refresh)
}

class ActivityFeed(
    val state: ActivityListState,
    val refresh: () -> Unit,
)

/**
 * Sync is chosen in order: a row with an uploaded id is Synced, otherwise one with no finish time
 * is Uploading, otherwise OnThisPhone. The title falls back to the activity type when the ride has
 * no name.
 */
private fun itemOf(ride: RideRow) = ActivityItem(
    key = ride.rideId,
    uploadedKey = ride.uploadedActivityId,
    activityType = ride.activityType,
    startedAtEpochMillis = ride.startedAtEpochMillis,
    timezoneId = ride.timezoneId,
    title = ride.activityName ?: ride.activityType,
    distanceMetres = ride.distanceMetres,
    movingSeconds = ride.movingSeconds,
    elevationGainMetres = ride.elevationGainMetres,
    elapsedSeconds = ride.elapsedSeconds,
    routePolyline = null,
    recordedWith = null,
    webUrl = ride.uploadedActivityUrl,
    sync = when {
        ride.uploadedActivityId != null -> ActivitySync.Synced
        ride.finishedAtEpochMillis == null -> ActivitySync.Uploading
        else -> ActivitySync.OnThisPhone
    },
)

/**
 * Remote activities carry no separate uploaded key and are always marked Synced.
 */
private fun itemOf(activity: RemoteActivity) = ActivityItem(
    key = activity.id,
    uploadedKey = null,
    activityType = activity.activityType,
    startedAtEpochMillis = activity.startedAtEpochMillis,
    timezoneId = activity.timezoneId,
    title = activity.activityName ?: activity.activityType,
    distanceMetres = activity.distanceMetres,
    movingSeconds = activity.movingSeconds,
    elevationGainMetres = activity.elevationGainMetres,
    elapsedSeconds = activity.elapsedSeconds,
    routePolyline = activity.routePolyline,
    recordedWith = activity.recordedWith,
    webUrl = activity.activityUrl,
    sync = ActivitySync.Synced,
)
