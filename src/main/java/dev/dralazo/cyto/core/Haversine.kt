/*
 * Computes the great-circle distance between two fixes with the haversine formula on a spherical
 * Earth, ignoring altitude.
 */
package dev.dralazo.cyto.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Haversine {

    private const val EARTH_RADIUS_METRES = 6_371_008.8

    fun distanceMetres(from: Fix, to: Fix): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val a = sin(dLat / 2).pow(2) +
            cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        // asin(sqrt(a)) is half the central angle, so doubling it and scaling by the radius gives
        // metres.
        return 2 * EARTH_RADIUS_METRES * asin(sqrt(a))
    }
}
