/*
 * Fixed dp sizes for touch targets, control heights, screen gutters, borders and route lines.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.ui.unit.dp

object CytoSizes {
    val touchMin = 48.dp
    val controlHeight = 52.dp
    val recordControl = 88.dp
    val recordControlSmall = 64.dp
    val screenGutter = 16.dp
    val borderWidth = 1.dp
    val routeWidth = 4.dp
}
