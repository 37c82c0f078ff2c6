package dev.dralazo.cyto.core

/**
 * A route point in view coordinates.
 */
data class RoutePoint(val x: Float, val y: Float)
