/*
 * Robolectric tests of the Room database through RideRepository. One test writes a version-one
 * file by hand and checks that opening it migrates the rows intact. Another walks through the
 * repository's numbering, orphan closing, backfill, naming and forgetting, and a third checks when
 * LocalRideOwner wipes the store. AppRule drops the database singleton after each test, so each
 * test opens its own instance.
 */
package dev.dralazo.cyto

import android.database.sqlite.SQLiteDatabase
import dev.dralazo.cyto.core.RideMetrics
import dev.dralazo.cyto.data.CytoDatabase
import dev.dralazo.cyto.data.FixRow
import dev.dralazo.cyto.data.LocalRideOwner
import dev.dralazo.cyto.data.RideRepository
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The database, its migrations and the repository's rules, on a real Room database. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    @get:Rule val fixture = AppRule()
    private val context get() = AppFixture.context
    /**
     * A getter, so every use goes through the current CytoDatabase instance.
     */
    private val repository get() = RideRepository(CytoDatabase.get(context).rideDao())

    @Test
    fun versionOneFileOpensWithItsRidesAndFixes() {
        // The file is written before the repository is first used, so the database's first open
        // finds version 1 and has to migrate it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("cyto.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE `rides` (`rideId` TEXT NOT NULL, `activityType` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `startedAtOffsetSeconds` INTEGER NOT NULL, `timezoneId` TEXT NOT NULL, `finishedAtEpochMillis` INTEGER, `uploadedActivityId` TEXT, `uploadedActivityUrl` TEXT, PRIMARY KEY(`rideId`))")
            db.execSQL("CREATE TABLE `fixes` (`rideId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `epochMillis` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMetres` REAL, `speedMetresPerSecond` REAL, `accuracyMetres` REAL, PRIMARY KEY(`rideId`, `sequence`))")
            db.execSQL("INSERT INTO rides VALUES (?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any?>("old", "Ride", 1_000L, 3600, "Europe/Berlin", 9_000L, null, null))
            db.execSQL("INSERT INTO fixes VALUES (?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any?>("old", 0, 1_000L, 52.5, 13.4, 30.0, 4.0, 5.0))
            db.execSQL("INSERT INTO fixes VALUES (?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any?>("old", 1, 2_000L, 52.5001, 13.4, null, null, null))
            // The stored version number is what tells Room which migrations to run.
            db.version = 1
        }
        val ride = runBlocking { repository.ride("old") }!!
        assertEquals(9_000L, ride.finishedAtEpochMillis)
        // Columns added after version one come back as null.
        assertNull(ride.distanceMetres)
        assertNull(ride.activityName)
        val fixes = runBlocking { repository.fixesFor("old") }
        assertEquals(listOf(FixRow("old", 0, 1_000L, 52.5, 13.4, 30.0, 4.0, 5.0), FixRow("old", 1, 2_000L, 52.5001, 13.4, null, null, null)), fixes)
    }

    @Test
    fun repositoryNumbersFixesClosesOrphansBackfillsAndForgets() = runBlocking {
        val ride = repository.startRide("Run")
        // A ride with no fixes starts numbering at 0.
        assertEquals(0, repository.nextSequence(ride.rideId))
        listOf(0, 1).forEach {
            repository.appendFix(FixRow(ride.rideId, it, ride.startedAtEpochMillis + it * 10_000L, 52.5 + it * 0.001, 13.4, null, null, null))
        }
        assertEquals(2, repository.nextSequence(ride.rideId))
        val active = repository.startRide("Ride")

        // Only the ride not being recorded is closed, at its last fix.
        assertEquals(1, repository.closeOrphanedRides(active.rideId))
        assertEquals(ride.startedAtEpochMillis + 10_000L, repository.ride(ride.rideId)!!.finishedAtEpochMillis)
        assertNull(repository.ride(active.rideId)!!.finishedAtEpochMillis)

        // Backfill computes the metrics and keeps a name the rider gave.
        repository.rename(ride.rideId, "Hill repeats")
        repository.backfillMissingMetrics()
        val backfilled = repository.ride(ride.rideId)!!
        // The two fixes are 0.001 degrees of latitude apart, about 111.2 m, and 10 s apart, so
        // that leg counts as 10 moving seconds.
        assertEquals(111.2, backfilled.distanceMetres!!, 0.1)
        assertEquals(10, backfilled.movingSeconds)
        assertEquals("Hill repeats", backfilled.activityName)

        // Finishing with metrics gives the default name to a ride without one.
        repository.finishRide(active.rideId, RideMetrics(BigDecimal.ONE, BigDecimal.ZERO, 1, 1))
        // For a Ride, the default name ends in " ride".
        assertEquals(true, repository.ride(active.rideId)!!.activityName!!.endsWith(" ride"))

        // Forget takes an uploaded activity's id or a ride id, and takes the fixes with the ride.
        repository.markUploaded(ride.rideId, "a7", "http://web/activities/a7")
        // forget with the activity id a7 reaches the ride that was uploaded as a7.
        repository.forget("a7")
        repository.forget(active.rideId)
        assertNull(repository.ride(ride.rideId))
        assertNull(repository.ride(active.rideId))
        assertEquals(0, repository.fixCount(ride.rideId))
    }

    @Test
    fun localStoreIsWipedOnlyWhenTheOwnerChanges() = runBlocking {
        LocalRideOwner.claim(context, "ana@mail.example")
        val kept = repository.startRide("Walk").rideId
        // The same address in a different case keeps the rides, so the owner comparison ignores
        // case.
        LocalRideOwner.claim(context, "ANA@mail.example")
        assertEquals(kept, repository.ride(kept)?.rideId)
        // A different owner wipes the local rides.
        LocalRideOwner.claim(context, "ben@mail.example")
        assertNull(repository.ride(kept))
    }
}
