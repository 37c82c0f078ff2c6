/*
 * Draws a filled circle in the theme's primary colour behind a centred "You" label in the
 * on-primary colour, both sized to the parent's box.
 */
package dev.dralazo.cyto.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The figures a glyph can show. */
enum class FigureKind { StandingLive }

/**
 * Placeholder art for the figure: a solid circle in the theme's primary colour that fills its box,
 * with the word "You" on it, since it marks the account button.
 */
@Composable
fun FigureGlyph(kind: FigureKind) {
    // The colour is read here because the Canvas draw lambda is not composable and cannot read the
    // theme itself; drawCircle's default radius is half the box's shorter side.
    val color = MaterialTheme.colorScheme.primary
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) { drawCircle(color) }
        Text("You", color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
    }
}
