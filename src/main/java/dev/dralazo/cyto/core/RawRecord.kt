/*
 * Serialises fixes to a tab-separated text ledger: a header row, then one row per fix in list
 * order, each started by a line feed, and a closing line feed.
 */
package dev.dralazo.cyto.core

/**
 * Raw fixes as a tab-separated ledger.
 */
object RawRecord {

    const val HEADER = "epochMillis\tlatitude\tlongitude\taltitudeMetres" +
        "\tpressureHpa\taccuracyMetres\tspeedMetresPerSecond\tstartsSegment"

    /**
     * Writes [fixes] as a LF-terminated ledger; missing optional values are left empty.
     */
    fun write(fixes: List<Fix>): String = buildString {
        append(HEADER)
        fixes.forEach { fix ->
            append('\n')
            append(fix.epochMillis)
            append('\t').append(fix.latitude)
            append('\t').append(fix.longitude)
            // Optional columns follow header order, which differs from the Fix constructor order;
            // a null leaves an empty field between tabs.
            listOf(
                fix.altitudeMetres,
                fix.pressureHpa,
                fix.accuracyMetres,
                fix.speedMetresPerSecond,
            ).forEach { value ->
                append('\t')
                value?.let(::append)
            }
            append('\t').append(if (fix.startsSegment) '1' else '0')
        }
        append('\n')
    }
}
