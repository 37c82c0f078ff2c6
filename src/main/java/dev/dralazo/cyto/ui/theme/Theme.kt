/*
 * Picks Material and custom colour sets from one dark flag, which defaults to the system setting,
 * then wraps content in MaterialTheme with the app's shapes and typography.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun CytoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colorScheme = if (darkTheme) CytoDarkColorScheme else CytoLightColorScheme
    val cytoColors = if (darkTheme) CytoDarkColors else CytoLightColors
    // Every call provides a fresh default CytoMetrics next to the chosen colours.
    CompositionLocalProvider(
        LocalCytoColors provides cytoColors,
        LocalCytoMetrics provides CytoMetrics(),
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = CytoShapes,
            typography = CytoTypography,
            content = content,
        )
    }
}
