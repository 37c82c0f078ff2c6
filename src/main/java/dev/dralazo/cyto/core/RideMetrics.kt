package dev.dralazo.cyto.core

import java.math.BigDecimal

/**
 * Distance, elevation gain, and movement time over an ordered fix stream.
 */
data class RideMetrics(
    val distanceMetres: BigDecimal,
    val elevationGainMetres: BigDecimal,
    val movingSeconds: Int,
    val elapsedSeconds: Int,
)
