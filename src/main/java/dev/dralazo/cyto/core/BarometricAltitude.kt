package dev.dralazo.cyto.core

import kotlin.math.pow

/**
 * Altitude in metres from absolute barometric pressure, by the ICAO International
 * Standard Atmosphere barometric formula, and its inverse.
 */
object BarometricAltitude {
    private const val SCALE_HEIGHT_METRES = 44330.0
    /**
     * pressureAt uses 5.255, the rounded reciprocal of this, so a round trip agrees only
     * approximately; 1013.25 hPa gives 0 m.
     */
    private const val EXPONENT = 0.19029495718363465
    private const val STANDARD_SEA_LEVEL_HPA = 1013.25

    /** @param pressureHpa absolute pressure in hectopascals. */
    fun metres(pressureHpa: Double): Double =
        SCALE_HEIGHT_METRES * (1.0 - (pressureHpa / STANDARD_SEA_LEVEL_HPA).pow(EXPONENT))

    /** Pressure in hectopascals at a geometric altitude in metres. */
    fun pressureAt(metres: Double): Double =
        STANDARD_SEA_LEVEL_HPA * (1.0 - metres / SCALE_HEIGHT_METRES).pow(5.255)
}
