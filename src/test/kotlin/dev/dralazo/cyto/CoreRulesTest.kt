/*
 * Unit tests of the pure core rules, run without Robolectric: ride summaries and climb, live
 * recording state, fix quality, number formatting, week and month grouping, list merging, polyline
 * handling, the upload envelope and the raw record. The tests check exact strings and numbers, so
 * any change to a formatting rule or a threshold fails here first.
 */
package dev.dralazo.cyto

import dev.dralazo.cyto.core.ActivityEnvelope
import dev.dralazo.cyto.core.ActivityGrouping
import dev.dralazo.cyto.core.ActivityItem
import dev.dralazo.cyto.core.ActivityItems
import dev.dralazo.cyto.core.ActivityListState
import dev.dralazo.cyto.core.ActivitySync
import dev.dralazo.cyto.core.BarometricAltitude
import dev.dralazo.cyto.core.Figures
import dev.dralazo.cyto.core.Fix
import dev.dralazo.cyto.core.RawRecord
import dev.dralazo.cyto.core.RideMetrics
import dev.dralazo.cyto.core.RoutePolyline
import dev.dralazo.cyto.core.SummaryCalculator
import dev.dralazo.cyto.recording.FixQuality
import dev.dralazo.cyto.recording.RecordingState
import dev.dralazo.cyto.recording.qualityOf
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.ApiStandIn

/** The pure rules the jobs rest on. */
class CoreRulesTest {
    /** A fix [seconds] after the start, [metresNorth] north of 52.5 N. */
    private fun fix(seconds: Int, metresNorth: Double, altitude: Double? = null, pressure: Double? = null, newSegment: Boolean = false) =
        Fix(seconds * 1_000L, 52.5 + metresNorth / 111_195.0, 13.4, altitude, null, pressure, newSegment)

    @Test
    fun summaryDoesNotBridgeSegmentsAndCountsOnlyMovingLegs() {
        // fix converts metres to latitude at 111,195 m per degree. The legs are 100 m in 10 s (10
        // m/s), 5 m in 10 s (0.5 m/s), a 395 m jump into a new segment, and 100 m in 10 s.
        val metrics = SummaryCalculator.summarise(
            listOf(fix(0, 0.0), fix(10, 100.0), fix(20, 105.0), fix(100, 500.0, newSegment = true), fix(110, 600.0)),
        )
        // 100 + 5 + 100 m; the 395 m jump to the new segment is not ridden.
        assertEquals(205.0, metrics.distanceMetres.toDouble(), 0.5)
        // 0.5 m/s is below the 0.7 m/s threshold, so that leg isn't moving.
        assertEquals(20, metrics.movingSeconds)
        assertEquals(110, metrics.elapsedSeconds)
        // BigDecimal equality compares scale, so this also pins both zero amounts to two decimals.
        assertEquals(RideMetrics(BigDecimal("0.00"), BigDecimal("0.00"), 0, 0), SummaryCalculator.summarise(listOf(fix(0, 0.0))))
    }

    @Test
    fun climbUsesBarometerWhenCoveredAndIgnoresJitterAndDescents() {
        // GPS altitude with sub-metre jitter and a descent: only the rises of a metre or more count.
        val gps = listOf(100.0, 100.6, 101.2, 100.5, 99.0, 102.0).mapIndexed { i, a -> fix(i, i * 10.0, altitude = a) }
        // 4.2 is 1.2 (from 100 up to 101.2) plus 3.0 (from 99.0 up to 102.0); the 0.6 steps and
        // the fall to 99.0 add nothing.
        assertEquals(4.2, SummaryCalculator.summarise(gps).elevationGainMetres.toDouble(), 0.001)
        // Every fix has pressure, so the barometer wins over the flat GPS altitude.
        val baro = (0..3).map { fix(it, it * 10.0, altitude = 50.0, pressure = BarometricAltitude.pressureAt(it * 5.0)) }
        // pressureAt gives the pressures for heights of 0, 5, 10 and 15 m, so the expected gain is
        // 15 m even though the GPS altitude stays at 50 m.
        assertEquals(15.0, SummaryCalculator.summarise(baro).elevationGainMetres.toDouble(), 0.2)
        // Fifteen or more readings are smoothed first: one spike no longer counts in full.
        val spiky = (0..19).map { fix(it, it * 10.0, altitude = if (it == 10) 130.0 else 100.0) }
        // Without smoothing, the 30 m spike at index 10 would add a full 30 m.
        assertTrue(SummaryCalculator.summarise(spiky).elevationGainMetres.toDouble() < 5.0)
        // The climb across a segment break is not credited.
        val split = listOf(fix(0, 0.0, altitude = 10.0), fix(10, 100.0, altitude = 10.0), fix(20, 200.0, altitude = 60.0, newSegment = true))
        // The 50 m rise lands on the fix that starts a new segment, so the gain is exactly zero.
        assertEquals(0.0, SummaryCalculator.summarise(split).elevationGainMetres.toDouble(), 0.0)
    }

    @Test
    fun recordingStateTracksGapsAndShowsNoSpeedWhilePaused() {
        val metrics = RideMetrics(BigDecimal.ONE, BigDecimal.ZERO, 1, 1)
        // This call comes before begin, so it is ignored.
        RecordingState.record(1, 0.0, 0.0, 5.0, 10_000, metrics, 4.0)
        assertNull(RecordingState.current.value)
        RecordingState.begin("r", "Ride", 0, "UTC")
        RecordingState.record(1, 0.0, 0.0, 5.0, 10_000, metrics, 4.0)
        RecordingState.record(2, 0.0, 0.0, 5.0, 13_500, metrics, 4.0)
        RecordingState.record(3, 0.0, 0.0, 5.0, 14_500, metrics, 4.0)
        // The gaps between fix times are 3,500 ms and then 1,000 ms; the largest one is kept.
        assertEquals(3_500L, RecordingState.current.value!!.largestGapMillis)
        RecordingState.pause()
        // The last recorded speed was 4.0, but while paused the speed reads 0.0.
        assertEquals(0.0, RecordingState.current.value!!.currentSpeedMetresPerSecond!!, 0.0)
        RecordingState.resume()
        assertEquals(false, RecordingState.current.value!!.isPaused)
        RecordingState.end()
        assertNull(RecordingState.metrics())
    }

    @Test
    fun fixQualityBounds() {
        // Accuracy in metres: null means still searching, 10 is Good, 25 is still Fair and 25.1 is
        // Poor.
        assertEquals(
            listOf(FixQuality.Searching, FixQuality.Good, FixQuality.Fair, FixQuality.Poor),
            listOf(null, 10f, 25f, 25.1f).map(::qualityOf),
        )
    }

    @Test
    fun figuresScaleRoundAndShowAbsence() {
        // Below 100 km there are two decimals: 12,345 m is 12.345 km, shown as 12.35, and 99,994.9
        // m is 99.9949 km, shown as 99.99; from 100 km there is one decimal.
        assertEquals("12.35", Figures.kilometres(BigDecimal(12_345)))
        assertEquals("99.99", Figures.kilometres(BigDecimal("99994.9")))
        assertEquals("100.0", Figures.kilometres(BigDecimal(100_000)))
        assertEquals("123.5", Figures.kilometres(BigDecimal(123_456)))
        // 235 s is 3:55 and 3,605 s is 1:00:05; negative or null durations show a dash.
        assertEquals(listOf("3:55", "1:00:05", "—", "—"), listOf(235, 3_605, -1, null).map(Figures::duration))
        // 5,000 m in 1,500 s is 300 s per km, shown as 5:00; 10,000 m in 1,800 s is 20 km/h.
        assertEquals("5:00", Figures.pace(BigDecimal(5_000), 1_500))
        assertEquals("20.0", Figures.speed(BigDecimal(10_000), 1_800))
        assertEquals(listOf("—", "—"), listOf(Figures.pace(null, 10), Figures.speed(BigDecimal.ONE, 0)))
        // 2.5 m rounds up to a whole 3.
        assertEquals("3", Figures.climb(BigDecimal("2.5")))
        assertEquals(listOf(true, true, false), listOf("run", "Walk", "Ride").map(Figures::isPaced))
    }

    @Test
    fun groupingUsesTheActivitysOwnZone() {
        // This instant is Sunday 23:30 in Berlin, which is Monday 07:30 in Tokyo, eight hours
        // ahead.
        val sundayNightInBerlin = ZonedDateTime.of(2026, 3, 15, 23, 30, 0, 0, ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli()
        val wednesday = LocalDate.of(2026, 3, 11)
        assertEquals(LocalDate.of(2026, 3, 9)..LocalDate.of(2026, 3, 15), ActivityGrouping.weekOf(wednesday))
        assertTrue(ActivityGrouping.isInWeek(sundayNightInBerlin, "Europe/Berlin", wednesday))
        // The same instant is Monday in Tokyo, the next week.
        assertEquals(false, ActivityGrouping.isInWeek(sundayNightInBerlin, "Asia/Tokyo", wednesday))
        assertEquals("Sun 15 Mar, 11:30 pm", ActivityGrouping.cardTimestamp(sundayNightInBerlin, "Europe/Berlin"))
        assertEquals("March 2026", ActivityGrouping.monthLabel(sundayNightInBerlin, "Europe/Berlin"))
        val april = ZonedDateTime.of(2026, 4, 1, 8, 0, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli()
        // monthKey gives a later month the lower key, here April below March, so ascending keys
        // put the newest month first.
        assertTrue(ActivityGrouping.monthKey(april, "UTC") < ActivityGrouping.monthKey(sundayNightInBerlin, "Europe/Berlin"))
    }

    /**
     * Only the key, the uploaded key and the start vary; the name repeats the key and the
     * remaining fields are null.
     */
    private fun item(key: String, start: Long, uploadedKey: String? = null) = ActivityItem(
        key, uploadedKey, "Ride", start, "UTC", key, null, null, null, null, null, null, null, ActivitySync.Synced,
    )

    @Test
    fun listMergesNewestFirstWithOneEntryAnActivity() {
        // ride-1 was uploaded as a1, which is on the account, so only the account's a1 entry is
        // kept; ride-2 points at a2, which the account lacks, so ride-2 stays. The order is newest
        // first by start: 3, 2, 1.
        val uploaded = item("ride-1", 3, uploadedKey = "a1")
        val pending = item("ride-2", 1, uploadedKey = "a2")
        val account = listOf(item("a1", 3), item("a9", 2))
        assertEquals(listOf("a1", "a9", "ride-2"), ActivityItems.merge(listOf(uploaded, pending), account).map { it.key })
        // listState is Loading while the local list is null, or while both lists are unknown or
        // empty and the third argument is false; it is Empty only when that argument is true, and
        // Ready as soon as a local ride exists.
        assertEquals(ActivityListState.Loading, ActivityItems.listState(null, account, true))
        assertEquals(ActivityListState.Loading, ActivityItems.listState(emptyList(), null, false))
        assertEquals(ActivityListState.Empty, ActivityItems.listState(emptyList(), null, true))
        assertEquals(listOf("ride-1"), (ActivityItems.listState(listOf(uploaded), null, false) as ActivityListState.Ready).activities.map { it.key })
    }

    @Test
    fun polylineDecodesAndFitsOrRefuses() {
        val route = listOf(fix(0, 0.0), fix(1, 111.0), fix(2, 222.0))
        val encoded = ApiStandIn.encodePolyline(route)
        // The format's published example.
        assertEquals(
            listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453),
            RoutePolyline.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@")!!.map { (lat, lng) -> Math.round(lat * 1e5) / 1e5 to Math.round(lng * 1e5) / 1e5 },
        )
        // Empty input, truncated input and characters outside the format's range all decode to
        // null instead of throwing.
        assertNull(RoutePolyline.decode(""))
        assertNull(RoutePolyline.decode("_p~iF"))
        assertNull(RoutePolyline.decode("ab cd"))
        // A straight north-south route fits the height and is centred across.
        val path = RoutePolyline.fit(encoded, 100f, 200f, 10f)!!
        assertEquals(50f, path.start.x, 0.01f)
        assertEquals(190f, path.start.y, 0.01f)
        assertEquals(10f, path.end.y, 0.01f)
        // A single point, or two identical points, has no extent to scale, so fit returns null.
        assertNull(RoutePolyline.fit(ApiStandIn.encodePolyline(route.take(1)), 100f, 100f, 0f))
        assertNull(RoutePolyline.fit(ApiStandIn.encodePolyline(listOf(route[0], route[0])), 100f, 100f, 0f))
    }

    @Test
    fun envelopeStampsUtcAndWallClockAndFallsBackOnUnknownZone() {
        // Epoch zero is midnight UTC and 05:30 in Kolkata, five and a half hours ahead;
        // startDateLocal carries no offset.
        val json = ActivityEnvelope.from("r1", "Ride", null, 0, "Asia/Kolkata", "Cyto Android 1.2.0").toJson()
        assertEquals(
            """{"sourceActivityId":"r1","activityType":"Ride","startDate":"1970-01-01T00:00:00Z","startDateLocal":"1970-01-01T05:30:00","activityTimezone":"Asia/Kolkata","isPrivate":false,"recordedWith":"Cyto Android 1.2.0"}""",
            json,
        )
        assertEquals(ZoneId.systemDefault().id, ActivityEnvelope.from("r1", "Ride", "x", 0, "Mars/Olympus", null).activityTimezone)
    }

    @Test
    fun rawRecordKeepsColumnOrderEmptyFieldsAndTrailingNewline() {
        assertEquals(RawRecord.HEADER + "\n", RawRecord.write(emptyList()))
        val fix = Fix(5, 1.5, 2.5, altitudeMetres = null, speedMetresPerSecond = 3.0, pressureHpa = 1000.0, startsSegment = true, accuracyMetres = 4.0)
        // The columns are time, latitude, longitude, altitude, pressure, accuracy, speed and
        // segment flag; the null altitude leaves an empty field, and startsSegment writes 1.
        assertEquals(RawRecord.HEADER + "\n5\t1.5\t2.5\t\t1000.0\t4.0\t3.0\t1\n", RawRecord.write(listOf(fix)))
    }
}
