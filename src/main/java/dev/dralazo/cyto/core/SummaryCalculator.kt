package dev.dralazo.cyto.core

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.max
import kotlin.math.min

/**
 * Turns an ordered fix list into the end-of-ride metrics. Pure; the summary is
 * computed from the fixes themselves rather than from any running totals.
 */
object SummaryCalculator {

    /** Fraction of fixes that must carry pressure before we trust the barometer. */
    private const val PRESSURE_COVERAGE_REQUIRED = 0.9

    /** Smooth altitude over this many fixes before counting rises (readings are noisy). */
    private const val PRESSURE_SMOOTHING_WINDOW = 15
    private const val ALTITUDE_SMOOTHING_WINDOW = 15

    /** Ignore altitude changes smaller than this once smoothed (metres). */
    private const val ELEVATION_HYSTERESIS_METRES = 1.0

    /**
     * Minimum travel speed between two fixes that counts as "moving".
     * 0.7 m/s ≈ 2.5 km/h, a slow walking pace.
     */
    const val MOVING_THRESHOLD_METRES_PER_SECOND: Double = 0.7

    /**
     * Distance is the sum of great-circle legs inside each [segments] run (so a
     * gap between runs is never bridged); moving time is the sum of inter-fix intervals
     * whose travel speed clears [MOVING_THRESHOLD_METRES_PER_SECOND]. Elapsed time
     * spans the first to the last fix.
     */
    fun summarise(fixes: List<Fix>): RideMetrics {
        // Fewer than two fixes give no interval, so every metric is zero at scale 2, the same
        // scale as computed results.
        if (fixes.size < 2) {
            return RideMetrics(
                distanceMetres = zero(),
                elevationGainMetres = zero(),
                movingSeconds = 0,
                elapsedSeconds = 0,
            )
        }

        var distanceMetres = 0.0
        var movingMillis = 0L
        for (run in fixes.segments()) {
            run.zipWithNext { earlier, later ->
                val legMetres = Haversine.distanceMetres(earlier, later)
                val legMillis = later.epochMillis - earlier.epochMillis
                distanceMetres += legMetres
                // legMillis > 0 avoids dividing by zero and leaves out legs with duplicate or
                // backward timestamps, though their distance is still added. For example, 10 m in
                // 5 s is 2 m/s and counts as moving.
                if (legMillis > 0 && legMetres / (legMillis / 1000.0) >= MOVING_THRESHOLD_METRES_PER_SECOND) {
                    movingMillis += legMillis
                }
            }
        }
        // Unlike distance and moving time, elapsed time includes the gaps between runs.
        val elapsedMillis = fixes.last().epochMillis - fixes.first().epochMillis

        return RideMetrics(
            distanceMetres = scaled(distanceMetres),
            elevationGainMetres = scaled(elevationGain(fixes)),
            movingSeconds = (movingMillis / 1000).toInt(),
            elapsedSeconds = (elapsedMillis / 1000).toInt(),
        )
    }

    /**
     * Gain integrates only upward deltas — never "first to last" — and each run is
     * integrated separately so no climb is credited across a gap.
     * Barometric where at least [PRESSURE_COVERAGE_REQUIRED] of the run's fixes read
     * a pressure, GPS altitude otherwise.
     */
    private fun elevationGain(fixes: List<Fix>): Double = fixes.segments().sumOf { run ->
        val pressures = run.mapNotNull { it.pressureHpa }
        if (pressures.size >= run.size * PRESSURE_COVERAGE_REQUIRED) {
            // Fixes without pressure are dropped rather than filled in. With 9 of 10 readings
            // present, 9 >= 9.0 passes the coverage check.
            climbed(pressures.map(BarometricAltitude::metres).smoothed(PRESSURE_SMOOTHING_WINDOW))
        } else {
            // Fixes without GPS altitude are dropped; a run with none adds 0.
            climbed(run.mapNotNull { it.altitudeMetres }.smoothed(ALTITUDE_SMOOTHING_WINDOW))
        }
    }

    /** Sum of upward movement, ignoring sub-hysteresis jitter and any downhill. */
    private fun climbed(altitudes: List<Double>): Double {
        var gained = 0.0
        var reference: Double? = null
        altitudes.forEach { altitude ->
            val previous = reference
            if (previous == null) {
                reference = altitude
            } else {
                val delta = altitude - previous
                // The reference moves only on a change of at least 1 m, so slow drift builds up
                // until it crosses. For 100, 100.6, 101.2, the third reading adds 1.2.
                if (delta >= ELEVATION_HYSTERESIS_METRES) {
                    gained += delta
                    reference = altitude
                } else if (delta <= -ELEVATION_HYSTERESIS_METRES) {
                    reference = altitude
                }
            }
        }
        return gained
    }

    /** Centred moving average; the edges average whatever neighbours exist. */
    private fun List<Double>.smoothed(window: Int): List<Double> {
        // Runs shorter than the window are returned unsmoothed.
        if (size < window) return this
        val half = window / 2
        return indices.map { index ->
            val from = max(0, index - half)
            // With window 15, half is 7, so index 0 averages indices 0..7 (eight values).
            val to = min(size, index + half + 1)
            subList(from, to).average()
        }
    }

    /**
     * BigDecimal(Double) keeps the exact binary value, so HALF_UP rounds that value and not its
     * decimal spelling.
     */
    private fun scaled(value: Double): BigDecimal =
        BigDecimal(value).setScale(2, RoundingMode.HALF_UP)

    private fun zero(): BigDecimal = BigDecimal.ZERO.setScale(2)
}
