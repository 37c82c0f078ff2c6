package dev.dralazo.cyto.ui.components

import java.math.BigDecimal

/**
 * Content shown on an activity card.
 */
data class ActivityCardModel(
    val title: String,
    val typeAndWhen: String,
    val sync: SyncState?,
    val distanceMetres: BigDecimal?,
    val movingSeconds: Int?,
    val isPaced: Boolean,
    val routePolyline: String?,
)
