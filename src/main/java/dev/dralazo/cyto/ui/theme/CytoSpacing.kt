/*
 * Nine-step dp spacing scale from 4 to 96, growing by 4 up to 16, then faster.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.ui.unit.dp

object CytoSpacing {
    val space1 = 4.dp
    val space2 = 8.dp
    val space3 = 12.dp
    val space4 = 16.dp
    val space5 = 24.dp
    val space6 = 32.dp
    val space7 = 48.dp
    val space8 = 64.dp
    val space9 = 96.dp
}
