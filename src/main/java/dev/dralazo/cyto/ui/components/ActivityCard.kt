package dev.dralazo.cyto.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.dralazo.cyto.core.Figures
import dev.dralazo.cyto.core.RoutePolyline
import dev.dralazo.cyto.ui.theme.CytoSizes
import dev.dralazo.cyto.ui.theme.CytoSpacing
import dev.dralazo.cyto.ui.theme.CytoTheme

/** A past activity in a feed card: a 72dp route thumbnail beside the
 *  title / type+when / sync-badge column, a divider, then the stats row. [onClick] is invoked
 *  when the card is tapped.
 *
 *  The thumbnail is the activity's polyline fit into a square ([RoutePolyline]),
 *  drawn in the route-line colour on the map-surface background with the neutral
 *  border; activities with no track simply leave it blank (the same surface box). Re-fitted to the
 *  canvas's pixel size at draw time so it stays correct at any density. */
@Composable
fun ActivityCard(
    model: ActivityCardModel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) = Card(
    onClick = onClick,
    modifier = modifier.fillMaxWidth(),
    shape = MaterialTheme.shapes.medium,
    colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface),
    border = BorderStroke(CytoSizes.borderWidth, CytoTheme.colors.border),
) {
    Column(Modifier.padding(CytoSpacing.space4), verticalArrangement = Arrangement.spacedBy(CytoSpacing.space3)) {
        Row(horizontalArrangement = Arrangement.spacedBy(CytoSpacing.space4), verticalAlignment = Alignment.Top) {
            RouteThumbnail(model.routePolyline)
            // The weight gives this column all the width the thumbnail leaves, so a long title is
            // cut to one ellipsised line instead of pushing the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(CytoSpacing.space2)) {
                Text(
                    model.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    model.typeAndWhen,
                    style = MaterialTheme.typography.bodySmall,
                    color = CytoTheme.colors.textMuted,
                )
                // With no sync state, no badge is drawn and no space is kept for it.
                model.sync?.let { SyncBadge(it) }
            }
        }

        HorizontalDivider(thickness = CytoSizes.borderWidth, color = CytoTheme.colors.border)

        // SpaceBetween puts the first and last tiles at the edges and the middle tile in the gap
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            StatTile("Distance", Figures.kilometres(model.distanceMetres), unit = "km", size = StatSize.Medium)
            StatTile("Time", Figures.duration(model.movingSeconds), size = StatSize.Medium)
            // Only paced activities derive Pace; every other one shows Average speed.
            when (model.isPaced) {
                true -> StatTile("Pace", Figures.pace(model.distanceMetres, model.movingSeconds), unit = "/km", size = StatSize.Medium)
                false -> StatTile("Avg speed", Figures.speed(model.distanceMetres, model.movingSeconds), unit = "km/h", size = StatSize.Medium)
            }
        }
    }
}

private val THUMBNAIL_SIZE = 72.dp
/**
 * Given in dp and turned into pixels with toPx() at draw time, so the line looks equally thick at
 * any density.
 */
private val THUMBNAIL_ROUTE_WIDTH = 2.dp
/**
 * This inset is in raw pixels, not dp, so it takes a smaller share of the thumbnail on denser
 * screens.
 */
private const val THUMBNAIL_INSET = 8f

/** The 72dp thumbnail. Shows an empty box when the activity has no polyline. The route is fit
 *  against the canvas's pixel size at draw time with an 8-px inset. */
@Composable
private fun RouteThumbnail(encodedPolyline: String?) {
    // Read the theme colour here because the Canvas draw block is not composable and cannot read
    // CytoTheme itself.
    val routeColour = CytoTheme.colors.routeLine
    Surface(
        modifier = Modifier.size(THUMBNAIL_SIZE),
        shape = MaterialTheme.shapes.small,
        color = CytoTheme.colors.surfaceMap,
        border = BorderStroke(CytoSizes.borderWidth, CytoTheme.colors.border),
    ) {
        if (encodedPolyline != null) {
            Canvas(Modifier.size(THUMBNAIL_SIZE)) {
                // A null fit returns early, leaving only the empty map-surface box, the same as an
                // activity with no polyline.
                val fitted = RoutePolyline.fit(encodedPolyline, size.width, size.height, THUMBNAIL_INSET)
                    ?: return@Canvas
                val path = Path().apply {
                    // The first point is taken without a check, so this relies on fit() returning
                    // at least one point whenever it is not null.
                    moveTo(fitted.points.first().x, fitted.points.first().y)
                    // The first point is skipped because moveTo already placed it.
                    fitted.points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(
                    path,
                    routeColour,
                    style = Stroke(
                        width = THUMBNAIL_ROUTE_WIDTH.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }
        }
    }
}
