package dev.dralazo.cyto.core

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Pure, timezone-aware grouping for the activity screens.
 *
 * An activity's `startedAtEpochMillis` is always a UTC instant; every bucket here is the calendar
 * day of that instant in the activity's own `zoneId`. "Today" is passed in as a [LocalDate] so
 * callers and tests stay deterministic. Unknown zone ids fall back to the device's default zone.
 */
object ActivityGrouping {
    private val monthLabels = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)

    // 12-hour clock in English regardless of device locale, so the card copy is deterministic.
    private val cardTimestamps =
        DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", Locale.ENGLISH)

    /** Monday..Sunday of the week containing [today]. */
    fun weekOf(today: LocalDate): ClosedRange<LocalDate> {
        // previousOrSame/nextOrSame keep today when it already is Monday/Sunday, so the range
        // always spans seven days.
        val monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val sunday = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        return monday..sunday
    }

    fun isInWeek(startedAtEpochMillis: Long, zoneId: String, today: LocalDate): Boolean {
        val week = weekOf(today)
        val date = localDate(startedAtEpochMillis, zoneId)
        // Compares local calendar dates, so an activity late on Sunday in its own zone stays in
        // this week even if that instant is Monday in UTC.
        return date >= week.start && date <= week.endInclusive
    }

    /** "March 2026" for the given activity's local month. */
    fun monthLabel(startedAtEpochMillis: Long, zoneId: String): String =
        monthLabels.format(localDate(startedAtEpochMillis, zoneId))

    /**
     * Grouping key per local month, derived from `year * 12 + monthValue` and negated so that
     * ascending key order puts the newest month first.
     */
    fun monthKey(startedAtEpochMillis: Long, zoneId: String): Int {
        val date = localDate(startedAtEpochMillis, zoneId)
        // March 2026 gives -(2026 * 12 + 3) = -24315; April 2026 gives -24316 and sorts first.
        // Months never collide, since monthValue is 1..12.
        return -(date.year * 12 + date.monthValue)
    }

    /**
     * Clock time in the activity's zone for a report card, e.g. "Thu 17 Oct, 7:38 pm".
     * Fixed 12-hour am/pm in English so the copy is deterministic (see [cardTimestamps]).
     */
    fun cardTimestamp(startedAtEpochMillis: Long, zoneId: String): String =
        cardTimestamps.format(Instant.ofEpochMilli(startedAtEpochMillis).atZone(zone(zoneId)))
            .replace("AM", "am")
            .replace("PM", "pm")

    private fun localDate(epochMillis: Long, zoneId: String): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone(zoneId)).toLocalDate()

    /**
     * Same fallback as ActivityEnvelope.from, so a bad id buckets by the device's zone.
     */
    private fun zone(zoneId: String): ZoneId =
        runCatching { ZoneId.of(zoneId) }.getOrElse { ZoneId.systemDefault() }
}
