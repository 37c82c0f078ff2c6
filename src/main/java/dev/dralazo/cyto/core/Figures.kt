package dev.dralazo.cyto.core

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object Figures {
    /**
     * How a figure renders when the source lacks the fact. Absence is shown
     * as exactly this and never as zero.
     */
    const val ABSENT = "—"

    private val metresPerKilometre = BigDecimal(1000)
    /**
     * 100 000 m is 100 km, where output drops to one decimal.
     */
    private val oneDecimalThreshold = BigDecimal(100_000)

    /** Kilometres rendered from raw metres: one decimal place at or above a
     *  hundred kilometres, two below. */
    fun kilometres(metres: BigDecimal?): String {
        if (metres == null) return ABSENT
        // 12345 m gives "12.35" (half up); 123456 m gives "123.5".
        val scale = if (metres >= oneDecimalThreshold) 1 else 2
        return metres.divide(metresPerKilometre, scale, RoundingMode.HALF_UP)
            .toPlainString()
    }

    /**
     * Duration as h:mm:ss, with h only when it is present (3:55, not 0:03:55).
     * Negative or missing seconds render as [ABSENT].
     */
    fun duration(seconds: Int?): String {
        // Negative seconds count as absent, not zero.
        val secs = seconds?.takeIf { it >= 0 } ?: return ABSENT
        return durationOf(secs.toLong())
    }

    /**
     * Expects non-negative seconds; hours are uncapped, so 90000 gives "25:00:00".
     */
    fun durationOf(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return if (hours > 0) {
            String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format(Locale.ROOT, "%d:%02d", minutes, secs)
        }
    }

    /** Climb rounded to the nearest metre, not truncated. */
    fun climb(metres: BigDecimal?): String =
        metres?.setScale(0, RoundingMode.HALF_UP)?.toPlainString() ?: ABSENT

    /** Average speed in km/h from distance and moving time; [ABSENT] when
     *  either is missing or not positive. */
    fun speed(metres: BigDecimal?, movingSeconds: Int?): String {
        val m = metres?.toDouble()
        if (m == null || m <= 0.0 || movingSeconds == null || movingSeconds <= 0) {
            return ABSENT
        }
        // m/s times 3.6 is km/h: 10000 m in 1800 s gives "20.0".
        val kmh = m / movingSeconds * 3.6
        // Locale.ROOT keeps a dot separator whatever the device locale.
        return String.format(Locale.ROOT, "%.1f", kmh)
    }

    /** Pace as time per kilometre; [ABSENT] when distance or moving time is
     *  missing or not positive. */
    fun pace(metres: BigDecimal?, movingSeconds: Int?): String {
        val m = metres?.toDouble()
        if (m == null || m <= 0.0 || movingSeconds == null || movingSeconds <= 0) {
            return ABSENT
        }
        // Rounded to whole seconds: 5000 m in 1500 s gives 300, shown as "5:00".
        val secondsPerKm = Math.round(movingSeconds / (m / 1000.0))
        return durationOf(secondsPerKm)
    }

    /** Runs and walks show pace. */
    fun isPaced(activityType: String): Boolean =
        activityType.equals("Run", ignoreCase = true) ||
            activityType.equals("VirtualRun", ignoreCase = true) ||
            activityType.equals("Walk", ignoreCase = true)
}
