/*
 * Draws a route inside a full-width, fixed-height bordered map panel. The nullable string goes to
 * RoutePolyline.fit together with the canvas size and an inset. The result supplies the line's
 * points and the start and end positions. When the string is null, or fit returns null, only the
 * empty panel is shown.
 */
package dev.dralazo.cyto.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import dev.dralazo.cyto.core.RoutePolyline
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoTheme

@Composable
fun RouteMap(polyline: String?, modifier: Modifier = Modifier) {
  val lineColor = CytoTheme.colors.routeLine
  val startColor = CytoTheme.colors.routeStart
  val endColor = CytoTheme.colors.routeEnd

  Surface(
    modifier = modifier.fillMaxWidth().height(MAP_HEIGHT),
    shape = MaterialTheme.shapes.medium,
    color = CytoTheme.colors.surfaceMap,
    border = BorderStroke(CytoSizes.borderWidth, CytoTheme.colors.border),
  ) {
    // Without a polyline only the empty map surface is shown.
    if (polyline == null) return@Surface

    Box {
      Canvas(modifier = Modifier.fillMaxWidth().height(MAP_HEIGHT)) {
        // A null result from fit ends the draw block early, so the panel stays empty. The width
        // and height passed here are the canvas size in pixels.
        val layout =
            RoutePolyline.fit(
                encoded = polyline,
                width = size.width,
                height = size.height,
                inset = INSET,
            ) ?: return@Canvas

        val path = Path()
        // The path begins at the first point and joins each later point with a straight segment,
        // so points must hold at least one entry.
        path.moveTo(layout.points.first().x, layout.points.first().y)
        layout.points.drop(1).forEach { point -> path.lineTo(point.x, point.y) }

        drawPath(
            path = path,
            color = lineColor,
            style =
                Stroke(
                    width = CytoSizes.routeWidth.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
        // The end marker is drawn before the smaller start marker, so where the two overlap the
        // start dot stays on top.
        drawCircle(endColor, MARKER_RADIUS.toPx(), Offset(layout.end.x, layout.end.y))
        drawCircle(
            startColor,
            START_MARKER_RADIUS.toPx(),
            Offset(layout.start.x, layout.start.y),
        )
      }
    }
  }
}

/**
 * The surface and the canvas both use this height, so the drawing area fills the panel exactly.
 */
private val MAP_HEIGHT = 200.dp
private val MARKER_RADIUS = 6.dp
private val START_MARKER_RADIUS = 3.dp
/**
 * A plain float rather than dp, because it is passed to fit alongside sizes already in pixels.
 */
private const val INSET = 12f
