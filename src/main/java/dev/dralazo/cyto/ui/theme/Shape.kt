/*
 * Material 3 shape scale with rounded corners from 8 to 28 dp, plus a circle shape for pills.
 */
package dev.dralazo.cyto.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * large and extraLarge share a 28 dp radius, so those two steps look the same.
 */
val CytoShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * CircleShape rounds each corner by half the shorter side, which gives wide elements fully round
 * ends.
 */
val CytoPillShape = CircleShape
