package dev.dralazo.cyto.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The figures a glyph can show. */
enum class FigureKind { StandingLive }

/**
 * Placeholder art for the figure: a solid circle in the theme's primary colour that fills its box.
 */
@Composable
fun FigureGlyph(kind: FigureKind) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxSize()) { drawCircle(color) }
}
