package dev.dralazo.cyto

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.dralazo.cyto.core.ActivityItem
import dev.dralazo.cyto.data.LocalRideOwner
import dev.dralazo.cyto.net.Network
import dev.dralazo.cyto.net.SignInOutcome
import dev.dralazo.cyto.net.UpdateGate
import dev.dralazo.cyto.recording.RecordingState
import dev.dralazo.cyto.ui.ACTIVITY_FILTERS
import dev.dralazo.cyto.ui.ActivityDetailScreen
import dev.dralazo.cyto.ui.LoginScreen
import dev.dralazo.cyto.ui.NameScreen
import dev.dralazo.cyto.ui.OtpScreen
import dev.dralazo.cyto.ui.RecordScreen
import dev.dralazo.cyto.ui.RideListScreen
import dev.dralazo.cyto.ui.UpdateRequiredScreen
import dev.dralazo.cyto.ui.rememberActivityFeed
import dev.dralazo.cyto.ui.theme.CytoTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light mode gets a fully transparent scrim, dark mode a translucent dark-grey one; both
        // system bars share this style.
        val systemBarStyle = SystemBarStyle.auto(
            lightScrim = Color.TRANSPARENT,
            darkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b),
        )
        enableEdgeToEdge(
            statusBarStyle = systemBarStyle,
            navigationBarStyle = systemBarStyle,
        )
        setContent {
            CytoTheme {
                CytoApp()
            }
        }
    }
}


// Screen flow: Login -> Otp (-> Name for a new account) -> Rides, with Record and
// the activity detail reachable from Rides. Navigation is kept by hand in a
// saveable "current screen" value rather than a navigation library.
private const val SCREEN_LOGIN = "login"
private const val SCREEN_OTP = "otp"

private const val SCREEN_NAME = "name"
private const val SCREEN_RIDES = "rides"

private const val SCREEN_RECORD = "record"

@Composable
internal fun CytoApp() {
    val context = LocalContext.current
    val updateRequired by UpdateGate.updateRequired.collectAsStateWithLifecycle()
    // Non-null while a recording is active; it keeps the record screen showing.
    val recordingState by RecordingState.current.collectAsStateWithLifecycle()
    // Starts on the rides list when the network cookie jar already holds a session.
    var screen by rememberSaveable { mutableStateOf(if (Network.cookieJar(context).hasSession()) SCREEN_RIDES else SCREEN_LOGIN) }
    // Handed from Login to Otp; saveable so they survive process death.
    var pendingEmail by rememberSaveable { mutableStateOf("") }
    var pendingToken by rememberSaveable { mutableStateOf("") }
    // Plain remember, so the open detail is lost when the activity is recreated and the list shows
    // again.
    var selected by remember { mutableStateOf<ActivityItem?>(null) }
    val scope = rememberCoroutineScope()
    val feed = rememberActivityFeed()
    // ACTIVITY_FILTERS must not be empty, or first() throws on first composition.
    var filter by rememberSaveable { mutableStateOf(ACTIVITY_FILTERS.first()) }

    // Claims the local ride store for the signed-in email, then opens the rides list.
    fun enterApp() {
        // The screen changes only after claim returns, so the rides list never opens before the
        // local store belongs to this email.
        scope.launch {
            LocalRideOwner.claim(context, pendingEmail)
            screen = SCREEN_RIDES
        }
    }

    // Back is only handled where there is somewhere to go: from Record to the
    // rides list, or from an activity detail back to the list.
    val backHandled = !updateRequired && recordingState == null && when (screen) {
        // System back is left alone here, which closes the app. Otp offers its own way back to
        // Login.
        SCREEN_LOGIN, SCREEN_OTP, SCREEN_NAME -> false
        SCREEN_RECORD -> true
        else -> selected != null
    }
    BackHandler(backHandled) {
        // These checks repeat the enabled flag because that flag only updates on recomposition.
        if (updateRequired) return@BackHandler

        if (recordingState != null) return@BackHandler
        if (screen == SCREEN_RECORD) {
            screen = SCREEN_RIDES
            return@BackHandler
        }
        // Only reached from the rides branch with a detail open.
        selected = null
    }

    when {
        updateRequired -> {
            // No way around an update: back is disabled and nothing else composes.
            UpdateRequiredScreen()
        }

        screen == SCREEN_LOGIN -> {
            LoginScreen(
                onCodeSent = { email, attemptToken ->
                    pendingEmail = email
                    pendingToken = attemptToken
                    screen = SCREEN_OTP
                },
            )
        }

        screen == SCREEN_OTP -> {
            OtpScreen(
                email = pendingEmail,
                attemptToken = pendingToken,
                onSignedIn = { outcome ->
                    if (outcome == SignInOutcome.NeedsName) {
                        screen = SCREEN_NAME
                    } else {
                        enterApp()
                    }
                },
                onStartOver = { screen = SCREEN_LOGIN },
            )
        }

        screen == SCREEN_NAME -> {
            NameScreen(
                onNamed = { enterApp() },
            )
        }

        // A running recording takes precedence over the rides list and detail.
        recordingState != null || screen == SCREEN_RECORD -> {
            // Finishing a recording always returns to the list, even if it was started from
            // elsewhere.
            RecordScreen(
                onDone = { screen = SCREEN_RIDES },
            )
        }

        selected != null -> {
            ActivityDetailScreen(
                activity = selected!!,
                onBack = { selected = null },
                onDeleted = {
                    selected = null
                    feed.refresh()
                },
            )
        }

        else -> {
            RideListScreen(
                state = feed.state,
                filter = filter,
                onFilter = { filter = it },
                onRecord = { screen = SCREEN_RECORD },
                onSignedOut = {
                    pendingEmail = ""
                    pendingToken = ""
                    screen = SCREEN_LOGIN
                },
                onOpen = { activity -> selected = activity },
            )
        }
    }
}
