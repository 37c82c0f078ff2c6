/*
 * Reads the current colors and metrics from composition locals, so the getters work only inside
 * composables.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.runtime.Composable

object CytoTheme {
    val colors: CytoColors
        @Composable get() = LocalCytoColors.current

    val metrics: CytoMetrics
        @Composable get() = LocalCytoMetrics.current
}
