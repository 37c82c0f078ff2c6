package dev.dralazo.cyto.core

/**
 * One GNSS fix.
 */
data class Fix(
    val epochMillis: Long,
    val latitude: Double,
    val longitude: Double,
    val altitudeMetres: Double?,
    val speedMetresPerSecond: Double?,
    val pressureHpa: Double? = null,
    val startsSegment: Boolean = false,
    val accuracyMetres: Double? = null,
)

/**
 * Splits a fix stream into segments, starting a new one at each fix marked [Fix.startsSegment].
 */
fun List<Fix>.segments(): List<List<Fix>> {
    if (isEmpty()) return emptyList()
    val out = mutableListOf<MutableList<Fix>>()
    for (fix in this) {
        // The first fix always opens a segment even when unmarked, so out.last() below never runs
        // on an empty list.
        if (out.isEmpty() || fix.startsSegment) {
            out.add(mutableListOf(fix))
        } else {
            out.last().add(fix)
        }
    }
    return out
}
