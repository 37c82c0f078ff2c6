/*
 * Renders a labelled statistic in Compose. StatTile stacks an uppercased label above a row holding
 * the value and an optional unit, and BoxedStatTile wraps that same tile in a bordered, padded
 * surface. The value's text style comes from the private figureStyle mapping of StatSize to theme
 * metrics, while the unit's style only tells Hero apart from the other sizes.
 */
package dev.dralazo.cyto.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme

@Composable
fun StatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    unit: String? = null,
    size: StatSize = StatSize.Default,
    accent: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = if (accent) CytoTheme.colors.accentText else CytoTheme.colors.textMuted,
        )
        // Bottom alignment keeps the smaller unit text resting on the bottom edge of the larger
        // figure rather than floating at its top.
        Row(
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = value,
                style = size.figureStyle(),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // When unit is null the Text is left out entirely, so the row has one child and no
            // 6.dp gap is added.
            if (unit != null) {
                Text(
                    text = unit,
                    style = if (size == StatSize.Hero)
                        MaterialTheme.typography.bodyLarge
                    else
                        MaterialTheme.typography.bodySmall,
                    color = CytoTheme.colors.textMuted,
                )
            }
        }
    }
}

@Composable
fun BoxedStatTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    unit: String? = null,
    size: StatSize = StatSize.Default,
    accent: Boolean = false,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(CytoSizes.borderWidth, CytoTheme.colors.border),
    ) {
        // Padding goes on the inner tile, not on the Surface, so the caller's modifier sizes the
        // bordered box and the space3 + 2.dp inset sits inside the border.
        StatTile(
            label = label,
            value = value,
            unit = unit,
            size = size,
            accent = accent,
            modifier = Modifier.padding(CytoSpacing.space3 + 2.dp),
        )
    }
}

@Composable
private fun StatSize.figureStyle(): TextStyle = when (this) {
    StatSize.Hero -> CytoTheme.metrics.hero
    StatSize.Default -> CytoTheme.metrics.large
    StatSize.Medium -> CytoTheme.metrics.medium
}
