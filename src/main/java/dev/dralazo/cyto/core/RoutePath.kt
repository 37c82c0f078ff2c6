package dev.dralazo.cyto.core

/**
 * A polyline projected into view coordinates, with its first and last points.
 */
data class RoutePath(
    val points: List<RoutePoint>,
    val start: RoutePoint,
    val end: RoutePoint,
)
