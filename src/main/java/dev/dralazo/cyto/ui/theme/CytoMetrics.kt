/*
 * Groups four text styles, each built by metric; only hero passes a third, negative argument.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.ui.text.TextStyle

data class CytoMetrics(
    val hero: TextStyle = metric(72, 72, -0.02),
    val large: TextStyle = metric(28, 34),
    val medium: TextStyle = metric(22, 28),
    val small: TextStyle = metric(15, 20),
)
