/*
 * Provides four composables for starting, controlling and finishing: a full-width start button, a
 * round main button, a hold-to-finish ring, and a row that lays controls out. FinishControl keeps
 * its own press state and calls onFinish only after a press is held long enough for its fill
 * animation to reach full. RecordControlRow centers a main control, pins an optional secondary
 * control to its start edge and puts an optional hint below.
 */
package dev.dralazo.cyto.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme

/**
 * Full-width button at the theme's control height; while enabled is false, the Button ignores
 * clicks.
 */
@Composable
fun StartControl(
    label: String,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Button(
        onClick = onStart,
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        modifier = modifier
            .fillMaxWidth()
            .height(CytoSizes.controlHeight),
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * Circular primary-colored surface, sized by CytoSizes.recordControl, whose whole area is the
 * click target, with its label centered inside.
 */
@Composable
fun MainControl(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier.size(CytoSizes.recordControl),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

@Composable
fun FinishControl(
    onFinish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // True only while a pointer is down on the ring, and it sets the fill target.
    var holding by remember { mutableStateOf(false) }
    // Fill runs from 0 to 1 linearly over 900 ms while held and falls back to 0 over 180 ms on
    // release, so a press let go at 450 ms reaches about 0.5 and then drains.
    val fill by animateFloatAsState(
        targetValue = if (holding) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (holding) 900 else 180,
            easing = LinearEasing,
        ),
        label = "finish-hold",
    )

    // Keyed on both values, so it reruns on every fill frame, and onFinish fires only when fill
    // reaches 1 with the pointer still down. Clearing holding before calling onFinish sends the
    // fill back toward 0, so the next run does not call onFinish again.
    LaunchedEffect(fill, holding) {
        if (holding && fill >= 1f) {
            holding = false
            onFinish()
        }
    }

    Surface(
        shape = CircleShape,
        color = Color.Transparent,
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.error),
        modifier = modifier
            .size(CytoSizes.recordControlSmall)
            .pointerInput(Unit) {
                // onPress suspends in tryAwaitRelease until the pointer lifts or the gesture is
                // cancelled, and both paths clear holding.
                detectTapGestures(
                    onPress = {
                        holding = true
                        tryAwaitRelease()
                        holding = false
                    },
                )
            },
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The disc's diameter scales with fill, so fill 0.5 gives half the ring's size; it is
            // drawn beneath the label.
            Box(
                modifier = Modifier
                    .size(CytoSizes.recordControlSmall * fill)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.errorContainer),
            )
            Text(
                "Finish",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
fun RecordControlRow(
    secondary: (@Composable () -> Unit)?,
    main: @Composable () -> Unit,
    hint: String?,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(CytoSpacing.space2),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The main control is drawn first and centered. A secondary control, when present,
            // sits over the same box at its start edge, so it can overlap a wide main control.
            main()
            if (secondary != null) {
                Box(
                    modifier = Modifier.align(Alignment.CenterStart),
                    contentAlignment = Alignment.TopStart,
                ) {
                    secondary()
                }
            }
        }
        // The hint shows below the box only when it is non-null; a null hint leaves just the
        // control box, with no extra spacing.
        if (hint != null) {
            Text(
                hint,
                style = MaterialTheme.typography.bodySmall,
                color = CytoTheme.colors.textMuted,
            )
        }
    }
}
