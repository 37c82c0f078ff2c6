package dev.dralazo.cyto.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme

/**
 * Pill-shaped badge showing an activity's sync state: a colored dot followed
 * by the state's label.
 *   - Synced           — success container, success ink.
 *   - OnThisPhone      — warning container, warning ink.
 *   - Uploading        — warning container, warning ink, hollow ring dot.
 *   - UploadFailed     — error container, error ink.
 *   - AddedByHand      — highest surface container, body text ink.
 */
@Composable
fun SyncBadge(
    state: SyncState,
    modifier: Modifier = Modifier,
) {
    // Both whens cover every SyncState with no else branch, so a new state won't compile until it
    // gets colors here and below.
    val container = when (state) {
        SyncState.Synced -> CytoTheme.colors.successContainer
        SyncState.OnThisPhone -> CytoTheme.colors.warningContainer
        SyncState.Uploading -> CytoTheme.colors.warningContainer
        SyncState.UploadFailed -> MaterialTheme.colorScheme.errorContainer
        SyncState.AddedByHand -> MaterialTheme.colorScheme.surfaceContainerHighest
    }

    // One ink colors both the dot and the label, so within a state they always match.
    val ink = when (state) {
        SyncState.Synced -> CytoTheme.colors.success
        SyncState.OnThisPhone -> CytoTheme.colors.warning
        SyncState.Uploading -> CytoTheme.colors.warning
        SyncState.UploadFailed -> MaterialTheme.colorScheme.error
        SyncState.AddedByHand -> CytoTheme.colors.textBody
    }

    Surface(
        modifier = modifier,
        shape = CircleShape,
        color = container,
    ) {
        Row(
            modifier = Modifier.padding(
                horizontal = CytoSpacing.space3,
                vertical = 4.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uploading shares OnThisPhone's container and ink, so the hollow ring is the only
            // thing telling the two apart.
            Dot(ink = ink, hollow = state == SyncState.Uploading)
            Text(
                text = state.label,
                color = ink,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Tiny indicator dot. The [hollow] variant draws a ring instead of a
 * filled dot.
 */
@Composable
private fun Dot(ink: Color, hollow: Boolean) {
    // The ring is 10dp with a 2dp stroke on each side, leaving a 6dp opening that matches the
    // filled dot's diameter.
    if (hollow) {
        Surface(
            modifier = Modifier.size(10.dp),
            shape = CircleShape,
            color = Color.Transparent,
            border = BorderStroke(2.dp, ink),
        ) {}
    } else {
        Surface(
            modifier = Modifier.size(6.dp),
            shape = CircleShape,
            color = ink,
        ) {}
    }
}
