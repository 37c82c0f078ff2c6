/*
 * Turns an encoded polyline string into screen points. decode accumulates signed deltas from
 * Reader into degree pairs, and project scales them into the box; fit chains both and returns null
 * if either fails. Projection multiplies longitude by the cosine of the middle latitude to limit
 * east-west stretching, then applies one uniform scale and centres the result.
 */
package dev.dralazo.cyto.core

import kotlin.math.cos

/**
 * Google polyline algorithm decoding and local equirectangular projection.
 */
object RoutePolyline {

    private const val PRECISION = 1e-5
    private const val CHUNK_MASK = 0x1F
    private const val CONTINUATION = 0x20
    private const val CHUNK_BITS = 5
    private const val ASCII_OFFSET = 63

    /**
     * Decodes and fits [encoded] into [width] by [height] less [inset] on each side;
     * null if it is invalid, has fewer than two points, or has no extent.
     */
    fun fit(
        encoded: String,
        width: Float,
        height: Float,
        inset: Float,
    ): RoutePath? {
        val degrees = decode(encoded) ?: return null
        val points = project(degrees, width, height, inset) ?: return null
        return RoutePath(points, points.first(), points.last())
    }

    /**
     * Decodes delta-compressed signed values with five payload bits and continuation bit 0x20.
     */
    fun decode(encoded: String): List<Pair<Double, Double>>? {
        val reader = Reader(encoded)
        val points = mutableListOf<Pair<Double, Double>>()
        var latitude = 0
        var longitude = 0
        while (!reader.exhausted) {
            // Values are deltas from the previous point in integer 1e-5 degree units; a latitude
            // without a following longitude rejects the whole string.
            latitude += reader.nextDelta() ?: return null
            longitude += reader.nextDelta() ?: return null
            points += latitude * PRECISION to longitude * PRECISION
        }
        return points.takeIf { it.isNotEmpty() }
    }

    private class Reader(private val text: String) {
        var cursor = 0
            private set
        val exhausted get() = cursor >= text.length

        fun nextDelta(): Int? {
            var shift = 0
            var result = 0
            while (cursor < text.length) {
                val value = text[cursor].code - ASCII_OFFSET
                // Characters outside the 64 codes starting at '?' are rejected.
                if (value !in 0..0x3F) return null
                cursor++
                result = result or ((value and CHUNK_MASK) shl shift)
                if (value and CONTINUATION == 0) {
                    // Zigzag sign decoding: the low bit marks a negative value, e.g. result 3
                    // gives -2 and result 4 gives 2.
                    return if (result and 1 == 1) (result ushr 1).inv() else result ushr 1
                }
                shift += CHUNK_BITS
                // Caps a value at seven chunks so no payload is shifted beyond Int width.
                if (shift >= 32) return null
            }
            // The text ended while the continuation bit was still set.
            return null
        }
    }

    private fun project(
        points: List<Pair<Double, Double>>,
        width: Float,
        height: Float,
        inset: Float,
    ): List<RoutePoint>? {
        if (points.size < 2) return null
        val lat0 = (points.minOf { it.first } + points.maxOf { it.first }) / 2
        val cosLat = cos(Math.toRadians(lat0))
        // Flip latitude because screen Y grows downward.
        val projected = points.map { (latitude, longitude) -> longitude * cosLat to -latitude }
        val minX = projected.minOf { it.first }
        val maxX = projected.maxOf { it.first }
        val minY = projected.minOf { it.second }
        val maxY = projected.maxOf { it.second }
        val spanX = maxX - minX
        val spanY = maxY - minY
        // Rejects routes whose points all coincide, or whose spans are infinite or NaN.
        if (!spanX.isFinite() || !spanY.isFinite() || maxOf(spanX, spanY) <= Double.MIN_VALUE) {
            return null
        }
        val availableWidth = width - inset * 2
        val availableHeight = height - inset * 2
        // The smaller ratio keeps the aspect ratio and leaves centred slack on the other axis,
        // e.g. 100 by 50 available with spans 2 by 2 gives scale 25, and X is offset by an extra
        // 25.
        val scale = minOf(availableWidth / spanX, availableHeight / spanY)
        val offsetX = inset + (availableWidth - spanX * scale) / 2
        val offsetY = inset + (availableHeight - spanY * scale) / 2
        return projected.map { (x, y) ->
            RoutePoint(
                (offsetX + (x - minX) * scale).toFloat(),
                (offsetY + (y - minY) * scale).toFloat(),
            )
        }
    }
}
