/*
 * Stores and reads rides and their location fixes in two SQLite tables, `rides` and `fixes`,
 * through Room, and implements RideDao. The init block builds two insert adapters that copy entity
 * fields into positional statement parameters. Every suspend method runs its work in
 * performSuspending, which supplies a connection: read methods pass read-only true and no
 * transaction, and write methods pass read-only false and a transaction. Each method prepares one
 * statement, binds its arguments, steps it, maps columns back into RideRow or FixRow, and closes
 * the statement. observeRides instead returns a Flow that reruns its query when the `rides` table
 * changes. A ride's state is read from which columns are NULL: open while finishedAtEpochMillis is
 * NULL, awaiting upload while uploadedActivityId is NULL, and needing backfill while
 * distanceMetres or activityName is NULL.
 */
package dev.dralazo.cyto.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Keeps the database handle and both insert adapters in fields, which are set once in init and
 * shared by every method. Each call opens and closes its own statement, so no statement or cursor
 * state carries over between calls.
 */
@Suppress("ConvertSecondaryConstructorToPrimary", "UNCHECKED_CAST", "LocalVariableName")
public class RideDao_Impl(
  __db: RoomDatabase,
) : RideDao {
  /**
   * The database that performSuspending and createFlow take connections from. Every read, write
   * and observed query goes through it.
   */
  private val __db: RoomDatabase

  /**
   * Writes RideRow values using INSERT OR ABORT. If a row breaks a table constraint, that insert
   * fails and its changes are undone, and the error is thrown out of insertRide to the caller.
   */
  private val __insertAdapterOfRideRow: EntityInsertAdapter<RideRow>

  /**
   * Writes FixRow values using INSERT OR IGNORE. If a row conflicts with a table constraint,
   * SQLite skips it without an error. insertFix returns Unit in both cases, so a caller cannot
   * tell whether the fix was stored.
   */
  private val __insertAdapterOfFixRow: EntityInsertAdapter<FixRow>

  init {
    this.__db = __db
    this.__insertAdapterOfRideRow = object : EntityInsertAdapter<RideRow>() {
      // The thirteen column names and the thirteen `?` placeholders pair up by position. The bind
      // calls below must use indices 1 to 13 in exactly this order, or values land in the wrong
      // columns.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `rides` (`rideId`,`activityType`,`startedAtEpochMillis`,`startedAtOffsetSeconds`,`timezoneId`,`finishedAtEpochMillis`,`uploadedActivityId`,`uploadedActivityUrl`,`distanceMetres`,`elevationGainMetres`,`movingSeconds`,`elapsedSeconds`,`activityName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Called by the adapter once per insert. It binds the five non-null fields directly and then
      // handles each nullable field on its own.
      protected override fun bind(statement: SQLiteStatement, entity: RideRow) {
        statement.bindText(1, entity.rideId)
        statement.bindText(2, entity.activityType)
        statement.bindLong(3, entity.startedAtEpochMillis)
        // startedAtOffsetSeconds is an Int in the entity and is widened to Long because SQLite
        // integers bind as 64-bit values. The readers narrow it back with toInt().
        statement.bindLong(4, entity.startedAtOffsetSeconds.toLong())
        statement.bindText(5, entity.timezoneId)
        // Each nullable field is read into a local once, and NULL is bound when it is absent. For
        // example, an open ride with finishedAtEpochMillis null stores SQL NULL in column 6, which
        // is what openRides selects on.
        val _tmpFinishedAtEpochMillis: Long? = entity.finishedAtEpochMillis
        if (_tmpFinishedAtEpochMillis == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpFinishedAtEpochMillis)
        }
        val _tmpUploadedActivityId: String? = entity.uploadedActivityId
        if (_tmpUploadedActivityId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpUploadedActivityId)
        }
        val _tmpUploadedActivityUrl: String? = entity.uploadedActivityUrl
        if (_tmpUploadedActivityUrl == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpUploadedActivityUrl)
        }
        val _tmpDistanceMetres: Double? = entity.distanceMetres
        if (_tmpDistanceMetres == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpDistanceMetres)
        }
        val _tmpElevationGainMetres: Double? = entity.elevationGainMetres
        if (_tmpElevationGainMetres == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpElevationGainMetres)
        }
        val _tmpMovingSeconds: Int? = entity.movingSeconds
        if (_tmpMovingSeconds == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpMovingSeconds.toLong())
        }
        val _tmpElapsedSeconds: Int? = entity.elapsedSeconds
        if (_tmpElapsedSeconds == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpElapsedSeconds.toLong())
        }
        val _tmpActivityName: String? = entity.activityName
        if (_tmpActivityName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpActivityName)
        }
      }
    }
    this.__insertAdapterOfFixRow = object : EntityInsertAdapter<FixRow>() {
      // The ten fix columns pair with ten placeholders by position, so the bind indices 1 to 10
      // below must follow this column order.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `fixes` (`rideId`,`sequence`,`epochMillis`,`latitude`,`longitude`,`altitudeMetres`,`speedMetresPerSecond`,`accuracyMetres`,`pressureHpa`,`startsSegment`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Binds rideId, sequence, time and coordinates as non-null values. The four sensor readings
      // may be absent and are bound as NULL when they are.
      protected override fun bind(statement: SQLiteStatement, entity: FixRow) {
        statement.bindText(1, entity.rideId)
        // sequence is widened from Int to Long for binding. lastSequence and fixes read it back as
        // a long and narrow it to Int.
        statement.bindLong(2, entity.sequence.toLong())
        statement.bindLong(3, entity.epochMillis)
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        val _tmpAltitudeMetres: Double? = entity.altitudeMetres
        if (_tmpAltitudeMetres == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpAltitudeMetres)
        }
        val _tmpSpeedMetresPerSecond: Double? = entity.speedMetresPerSecond
        if (_tmpSpeedMetresPerSecond == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpSpeedMetresPerSecond)
        }
        val _tmpAccuracyMetres: Double? = entity.accuracyMetres
        if (_tmpAccuracyMetres == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpAccuracyMetres)
        }
        val _tmpPressureHpa: Double? = entity.pressureHpa
        if (_tmpPressureHpa == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpPressureHpa)
        }
        // The boolean is stored as the integer 1 or 0, because SQLite has no boolean type. fixes
        // turns any non-zero value back into true.
        val _tmp: Int = if (entity.startsSegment) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
  }

  /**
   * Runs the ride insert in a writable transaction. A constraint failure under OR ABORT is thrown
   * from here.
   */
  public override suspend fun insertRide(ride: RideRow): Unit = performSuspending(this.__db, false, true) { _connection ->
    __insertAdapterOfRideRow.insert(_connection, ride)
  }

  /**
   * Runs the fix insert in a writable transaction. A conflicting row is skipped by OR IGNORE, and
   * the call still returns normally.
   */
  public override suspend fun insertFix(fix: FixRow): Unit = performSuspending(this.__db, false, true) { _connection ->
    __insertAdapterOfFixRow.insert(_connection, fix)
  }

  /**
   * Returns the highest stored sequence for the ride, or -1 if the ride has no fixes, because
   * COALESCE replaces the NULL that MAX returns over zero rows. Adding 1 to the result therefore
   * gives the next sequence. For example, sequences 0, 1 and 2 return 2, so the next is 3; a ride
   * with no fixes returns -1, so the next is 0.
   */
  public override suspend fun lastSequence(rideId: String): Int {
    val _sql: String = "SELECT COALESCE(MAX(sequence), -1) FROM fixes WHERE rideId = ?"
    // The flags mean read-only and no transaction, so this read does not hold a write transaction
    // open.
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _result: Int
        // An aggregate query without GROUP BY yields one row, so step() produces it. The value is
        // read as a long and narrowed to Int.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even if binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists finished rides that still lack a distance or a name. A ride closed by markFinished alone
   * has NULL metrics and appears here. Once markFinishedWithMetrics fills the metrics and a name
   * exists, the ride drops out of this list.
   */
  public override suspend fun finishedNeedingBackfill(): List<RideRow> {
    // trimMargin strips each line's text up to and including the `|` margin. The blank lines left
    // around the query are only whitespace to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM rides
        |        WHERE finishedAtEpochMillis IS NOT NULL AND (distanceMetres IS NULL OR activityName IS NULL)
        |        
        """.trimMargin()
    // This is a read-only call with no transaction. The result order is unspecified because the
    // query has no ORDER BY.
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before any row is read, so `SELECT *` works
        // whatever order the table's columns are in. getColumnIndexOrThrow fails if a named column
        // is missing from the result.
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfStartedAtOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "startedAtOffsetSeconds")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtEpochMillis")
        val _columnIndexOfUploadedActivityId: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityId")
        val _columnIndexOfUploadedActivityUrl: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityUrl")
        val _columnIndexOfDistanceMetres: Int = getColumnIndexOrThrow(_stmt, "distanceMetres")
        val _columnIndexOfElevationGainMetres: Int = getColumnIndexOrThrow(_stmt, "elevationGainMetres")
        val _columnIndexOfMovingSeconds: Int = getColumnIndexOrThrow(_stmt, "movingSeconds")
        val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
        val _columnIndexOfActivityName: Int = getColumnIndexOrThrow(_stmt, "activityName")
        // The list starts empty and gains one RideRow per matching row. If no ride matches, an
        // empty list is returned.
        val _result: MutableList<RideRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideRow
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpActivityType: String
          _tmpActivityType = _stmt.getText(_columnIndexOfActivityType)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedAtOffsetSeconds: Int
          // The offset is stored as a 64-bit integer and narrowed to Int to fit the entity field.
          _tmpStartedAtOffsetSeconds = _stmt.getLong(_columnIndexOfStartedAtOffsetSeconds).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpUploadedActivityId: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityId)) {
            _tmpUploadedActivityId = null
          } else {
            _tmpUploadedActivityId = _stmt.getText(_columnIndexOfUploadedActivityId)
          }
          val _tmpUploadedActivityUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityUrl)) {
            _tmpUploadedActivityUrl = null
          } else {
            _tmpUploadedActivityUrl = _stmt.getText(_columnIndexOfUploadedActivityUrl)
          }
          val _tmpDistanceMetres: Double?
          if (_stmt.isNull(_columnIndexOfDistanceMetres)) {
            _tmpDistanceMetres = null
          } else {
            _tmpDistanceMetres = _stmt.getDouble(_columnIndexOfDistanceMetres)
          }
          val _tmpElevationGainMetres: Double?
          if (_stmt.isNull(_columnIndexOfElevationGainMetres)) {
            _tmpElevationGainMetres = null
          } else {
            _tmpElevationGainMetres = _stmt.getDouble(_columnIndexOfElevationGainMetres)
          }
          val _tmpMovingSeconds: Int?
          if (_stmt.isNull(_columnIndexOfMovingSeconds)) {
            _tmpMovingSeconds = null
          } else {
            _tmpMovingSeconds = _stmt.getLong(_columnIndexOfMovingSeconds).toInt()
          }
          val _tmpElapsedSeconds: Int?
          if (_stmt.isNull(_columnIndexOfElapsedSeconds)) {
            _tmpElapsedSeconds = null
          } else {
            _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds).toInt()
          }
          val _tmpActivityName: String?
          if (_stmt.isNull(_columnIndexOfActivityName)) {
            _tmpActivityName = null
          } else {
            _tmpActivityName = _stmt.getText(_columnIndexOfActivityName)
          }
          // Arguments are passed by position, so their order must match RideRow's constructor
          // parameters, which is the same order as the insert's column list.
          _item = RideRow(_tmpRideId,_tmpActivityType,_tmpStartedAtEpochMillis,_tmpStartedAtOffsetSeconds,_tmpTimezoneId,_tmpFinishedAtEpochMillis,_tmpUploadedActivityId,_tmpUploadedActivityUrl,_tmpDistanceMetres,_tmpElevationGainMetres,_tmpMovingSeconds,_tmpElapsedSeconds,_tmpActivityName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps a remote activity id, as stored by markUploaded, back to the local rideId. It returns
   * null when no ride carries that id. If several rides share the id, it returns whichever row
   * SQLite yields first.
   */
  public override suspend fun rideIdForActivity(activityId: String): String? {
    val _sql: String = "SELECT rideId FROM rides WHERE uploadedActivityId = ?"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // This is the single `?` placeholder, so only index 1 is bound.
        _stmt.bindText(_argIndex, activityId)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not suspending: it returns a Flow at once, and the query runs when the Flow is collected.
   * createFlow watches only the `rides` table, so the list is re-read after any ride insert,
   * update or delete, but not after changes to `fixes`. Rides come newest first by start time.
   */
  public override fun observeRides(): Flow<List<RideRow>> {
    val _sql: String = "SELECT * FROM rides ORDER BY startedAtEpochMillis DESC"
    // The second argument passes false for the transaction flag. The block is the same
    // column-to-RideRow mapping the suspend readers use, and it runs again for each re-query.
    return createFlow(this.__db, false, arrayOf("rides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfStartedAtOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "startedAtOffsetSeconds")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtEpochMillis")
        val _columnIndexOfUploadedActivityId: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityId")
        val _columnIndexOfUploadedActivityUrl: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityUrl")
        val _columnIndexOfDistanceMetres: Int = getColumnIndexOrThrow(_stmt, "distanceMetres")
        val _columnIndexOfElevationGainMetres: Int = getColumnIndexOrThrow(_stmt, "elevationGainMetres")
        val _columnIndexOfMovingSeconds: Int = getColumnIndexOrThrow(_stmt, "movingSeconds")
        val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
        val _columnIndexOfActivityName: Int = getColumnIndexOrThrow(_stmt, "activityName")
        val _result: MutableList<RideRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideRow
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpActivityType: String
          _tmpActivityType = _stmt.getText(_columnIndexOfActivityType)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedAtOffsetSeconds: Int
          _tmpStartedAtOffsetSeconds = _stmt.getLong(_columnIndexOfStartedAtOffsetSeconds).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpUploadedActivityId: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityId)) {
            _tmpUploadedActivityId = null
          } else {
            _tmpUploadedActivityId = _stmt.getText(_columnIndexOfUploadedActivityId)
          }
          val _tmpUploadedActivityUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityUrl)) {
            _tmpUploadedActivityUrl = null
          } else {
            _tmpUploadedActivityUrl = _stmt.getText(_columnIndexOfUploadedActivityUrl)
          }
          val _tmpDistanceMetres: Double?
          if (_stmt.isNull(_columnIndexOfDistanceMetres)) {
            _tmpDistanceMetres = null
          } else {
            _tmpDistanceMetres = _stmt.getDouble(_columnIndexOfDistanceMetres)
          }
          val _tmpElevationGainMetres: Double?
          if (_stmt.isNull(_columnIndexOfElevationGainMetres)) {
            _tmpElevationGainMetres = null
          } else {
            _tmpElevationGainMetres = _stmt.getDouble(_columnIndexOfElevationGainMetres)
          }
          val _tmpMovingSeconds: Int?
          if (_stmt.isNull(_columnIndexOfMovingSeconds)) {
            _tmpMovingSeconds = null
          } else {
            _tmpMovingSeconds = _stmt.getLong(_columnIndexOfMovingSeconds).toInt()
          }
          val _tmpElapsedSeconds: Int?
          if (_stmt.isNull(_columnIndexOfElapsedSeconds)) {
            _tmpElapsedSeconds = null
          } else {
            _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds).toInt()
          }
          val _tmpActivityName: String?
          if (_stmt.isNull(_columnIndexOfActivityName)) {
            _tmpActivityName = null
          } else {
            _tmpActivityName = _stmt.getText(_columnIndexOfActivityName)
          }
          _item = RideRow(_tmpRideId,_tmpActivityType,_tmpStartedAtEpochMillis,_tmpStartedAtOffsetSeconds,_tmpTimezoneId,_tmpFinishedAtEpochMillis,_tmpUploadedActivityId,_tmpUploadedActivityUrl,_tmpDistanceMetres,_tmpElevationGainMetres,_tmpMovingSeconds,_tmpElapsedSeconds,_tmpActivityName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one ride by its id. It returns null when nothing matches.
   */
  public override suspend fun ride(rideId: String): RideRow? {
    val _sql: String = "SELECT * FROM rides WHERE rideId = ?"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Arguments are bound before the column indices are looked up, and both happen before
        // step() runs the query.
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfStartedAtOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "startedAtOffsetSeconds")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtEpochMillis")
        val _columnIndexOfUploadedActivityId: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityId")
        val _columnIndexOfUploadedActivityUrl: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityUrl")
        val _columnIndexOfDistanceMetres: Int = getColumnIndexOrThrow(_stmt, "distanceMetres")
        val _columnIndexOfElevationGainMetres: Int = getColumnIndexOrThrow(_stmt, "elevationGainMetres")
        val _columnIndexOfMovingSeconds: Int = getColumnIndexOrThrow(_stmt, "movingSeconds")
        val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
        val _columnIndexOfActivityName: Int = getColumnIndexOrThrow(_stmt, "activityName")
        val _result: RideRow?
        if (_stmt.step()) {
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpActivityType: String
          _tmpActivityType = _stmt.getText(_columnIndexOfActivityType)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedAtOffsetSeconds: Int
          _tmpStartedAtOffsetSeconds = _stmt.getLong(_columnIndexOfStartedAtOffsetSeconds).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpUploadedActivityId: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityId)) {
            _tmpUploadedActivityId = null
          } else {
            _tmpUploadedActivityId = _stmt.getText(_columnIndexOfUploadedActivityId)
          }
          val _tmpUploadedActivityUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityUrl)) {
            _tmpUploadedActivityUrl = null
          } else {
            _tmpUploadedActivityUrl = _stmt.getText(_columnIndexOfUploadedActivityUrl)
          }
          val _tmpDistanceMetres: Double?
          if (_stmt.isNull(_columnIndexOfDistanceMetres)) {
            _tmpDistanceMetres = null
          } else {
            _tmpDistanceMetres = _stmt.getDouble(_columnIndexOfDistanceMetres)
          }
          val _tmpElevationGainMetres: Double?
          if (_stmt.isNull(_columnIndexOfElevationGainMetres)) {
            _tmpElevationGainMetres = null
          } else {
            _tmpElevationGainMetres = _stmt.getDouble(_columnIndexOfElevationGainMetres)
          }
          val _tmpMovingSeconds: Int?
          if (_stmt.isNull(_columnIndexOfMovingSeconds)) {
            _tmpMovingSeconds = null
          } else {
            _tmpMovingSeconds = _stmt.getLong(_columnIndexOfMovingSeconds).toInt()
          }
          val _tmpElapsedSeconds: Int?
          if (_stmt.isNull(_columnIndexOfElapsedSeconds)) {
            _tmpElapsedSeconds = null
          } else {
            _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds).toInt()
          }
          val _tmpActivityName: String?
          if (_stmt.isNull(_columnIndexOfActivityName)) {
            _tmpActivityName = null
          } else {
            _tmpActivityName = _stmt.getText(_columnIndexOfActivityName)
          }
          _result = RideRow(_tmpRideId,_tmpActivityType,_tmpStartedAtEpochMillis,_tmpStartedAtOffsetSeconds,_tmpTimezoneId,_tmpFinishedAtEpochMillis,_tmpUploadedActivityId,_tmpUploadedActivityUrl,_tmpDistanceMetres,_tmpElevationGainMetres,_tmpMovingSeconds,_tmpElapsedSeconds,_tmpActivityName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) returns one row even when there are no fixes, so a ride with no fixes gives 0, not
   * null.
   */
  public override suspend fun fixCount(rideId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM fixes WHERE rideId = ?"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every fix of the ride ordered by sequence, so the list follows sequence numbers and
   * not the order the rows were inserted. A ride with no fixes gives an empty list.
   */
  public override suspend fun fixes(rideId: String): List<FixRow> {
    val _sql: String = "SELECT * FROM fixes WHERE rideId = ? ORDER BY sequence ASC"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        // The sequence column name is looked up like the others, so the ORDER BY column and the
        // mapped field match by name.
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAltitudeMetres: Int = getColumnIndexOrThrow(_stmt, "altitudeMetres")
        val _columnIndexOfSpeedMetresPerSecond: Int = getColumnIndexOrThrow(_stmt,
            "speedMetresPerSecond")
        val _columnIndexOfAccuracyMetres: Int = getColumnIndexOrThrow(_stmt, "accuracyMetres")
        val _columnIndexOfPressureHpa: Int = getColumnIndexOrThrow(_stmt, "pressureHpa")
        val _columnIndexOfStartsSegment: Int = getColumnIndexOrThrow(_stmt, "startsSegment")
        val _result: MutableList<FixRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: FixRow
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpSequence: Int
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          // Altitude, speed, accuracy and pressure may each be absent. Each one is checked with
          // isNull so a missing reading stays null instead of reading as 0.0.
          val _tmpAltitudeMetres: Double?
          if (_stmt.isNull(_columnIndexOfAltitudeMetres)) {
            _tmpAltitudeMetres = null
          } else {
            _tmpAltitudeMetres = _stmt.getDouble(_columnIndexOfAltitudeMetres)
          }
          val _tmpSpeedMetresPerSecond: Double?
          if (_stmt.isNull(_columnIndexOfSpeedMetresPerSecond)) {
            _tmpSpeedMetresPerSecond = null
          } else {
            _tmpSpeedMetresPerSecond = _stmt.getDouble(_columnIndexOfSpeedMetresPerSecond)
          }
          val _tmpAccuracyMetres: Double?
          if (_stmt.isNull(_columnIndexOfAccuracyMetres)) {
            _tmpAccuracyMetres = null
          } else {
            _tmpAccuracyMetres = _stmt.getDouble(_columnIndexOfAccuracyMetres)
          }
          val _tmpPressureHpa: Double?
          if (_stmt.isNull(_columnIndexOfPressureHpa)) {
            _tmpPressureHpa = null
          } else {
            _tmpPressureHpa = _stmt.getDouble(_columnIndexOfPressureHpa)
          }
          val _tmpStartsSegment: Boolean
          // startsSegment was stored as 1 or 0 by the fix adapter. Any non-zero value maps to
          // true, so 1 gives true and 0 gives false.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStartsSegment).toInt()
          _tmpStartsSegment = _tmp != 0
          // Arguments are positional and must match FixRow's constructor order, the same order as
          // the fix insert's columns.
          _item = FixRow(_tmpRideId,_tmpSequence,_tmpEpochMillis,_tmpLatitude,_tmpLongitude,_tmpAltitudeMetres,_tmpSpeedMetresPerSecond,_tmpAccuracyMetres,_tmpPressureHpa,_tmpStartsSegment)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists finished rides not yet uploaded, oldest start first, so uploads proceed in recording
   * order. A ride leaves this list as soon as markUploaded sets its uploadedActivityId.
   */
  public override suspend fun pendingUpload(): List<RideRow> {
    // A ride still being recorded has finishedAtEpochMillis NULL and is excluded here, even if it
    // has no upload id.
    val _sql: String = "SELECT * FROM rides WHERE finishedAtEpochMillis IS NOT NULL AND uploadedActivityId IS NULL ORDER BY startedAtEpochMillis ASC"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfStartedAtOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "startedAtOffsetSeconds")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtEpochMillis")
        val _columnIndexOfUploadedActivityId: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityId")
        val _columnIndexOfUploadedActivityUrl: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityUrl")
        val _columnIndexOfDistanceMetres: Int = getColumnIndexOrThrow(_stmt, "distanceMetres")
        val _columnIndexOfElevationGainMetres: Int = getColumnIndexOrThrow(_stmt, "elevationGainMetres")
        val _columnIndexOfMovingSeconds: Int = getColumnIndexOrThrow(_stmt, "movingSeconds")
        val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
        val _columnIndexOfActivityName: Int = getColumnIndexOrThrow(_stmt, "activityName")
        val _result: MutableList<RideRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideRow
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpActivityType: String
          _tmpActivityType = _stmt.getText(_columnIndexOfActivityType)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedAtOffsetSeconds: Int
          _tmpStartedAtOffsetSeconds = _stmt.getLong(_columnIndexOfStartedAtOffsetSeconds).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpUploadedActivityId: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityId)) {
            _tmpUploadedActivityId = null
          } else {
            _tmpUploadedActivityId = _stmt.getText(_columnIndexOfUploadedActivityId)
          }
          val _tmpUploadedActivityUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityUrl)) {
            _tmpUploadedActivityUrl = null
          } else {
            _tmpUploadedActivityUrl = _stmt.getText(_columnIndexOfUploadedActivityUrl)
          }
          val _tmpDistanceMetres: Double?
          if (_stmt.isNull(_columnIndexOfDistanceMetres)) {
            _tmpDistanceMetres = null
          } else {
            _tmpDistanceMetres = _stmt.getDouble(_columnIndexOfDistanceMetres)
          }
          val _tmpElevationGainMetres: Double?
          if (_stmt.isNull(_columnIndexOfElevationGainMetres)) {
            _tmpElevationGainMetres = null
          } else {
            _tmpElevationGainMetres = _stmt.getDouble(_columnIndexOfElevationGainMetres)
          }
          val _tmpMovingSeconds: Int?
          if (_stmt.isNull(_columnIndexOfMovingSeconds)) {
            _tmpMovingSeconds = null
          } else {
            _tmpMovingSeconds = _stmt.getLong(_columnIndexOfMovingSeconds).toInt()
          }
          val _tmpElapsedSeconds: Int?
          if (_stmt.isNull(_columnIndexOfElapsedSeconds)) {
            _tmpElapsedSeconds = null
          } else {
            _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds).toInt()
          }
          val _tmpActivityName: String?
          if (_stmt.isNull(_columnIndexOfActivityName)) {
            _tmpActivityName = null
          } else {
            _tmpActivityName = _stmt.getText(_columnIndexOfActivityName)
          }
          _item = RideRow(_tmpRideId,_tmpActivityType,_tmpStartedAtEpochMillis,_tmpStartedAtOffsetSeconds,_tmpTimezoneId,_tmpFinishedAtEpochMillis,_tmpUploadedActivityId,_tmpUploadedActivityUrl,_tmpDistanceMetres,_tmpElevationGainMetres,_tmpMovingSeconds,_tmpElapsedSeconds,_tmpActivityName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists rides whose finish time is NULL, oldest first. Such a ride was inserted but neither
   * markFinished nor markFinishedWithMetrics has run for it yet.
   */
  public override suspend fun openRides(): List<RideRow> {
    val _sql: String = "SELECT * FROM rides WHERE finishedAtEpochMillis IS NULL ORDER BY startedAtEpochMillis ASC"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRideId: Int = getColumnIndexOrThrow(_stmt, "rideId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMillis")
        val _columnIndexOfStartedAtOffsetSeconds: Int = getColumnIndexOrThrow(_stmt, "startedAtOffsetSeconds")
        val _columnIndexOfTimezoneId: Int = getColumnIndexOrThrow(_stmt, "timezoneId")
        val _columnIndexOfFinishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "finishedAtEpochMillis")
        val _columnIndexOfUploadedActivityId: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityId")
        val _columnIndexOfUploadedActivityUrl: Int = getColumnIndexOrThrow(_stmt, "uploadedActivityUrl")
        val _columnIndexOfDistanceMetres: Int = getColumnIndexOrThrow(_stmt, "distanceMetres")
        val _columnIndexOfElevationGainMetres: Int = getColumnIndexOrThrow(_stmt, "elevationGainMetres")
        val _columnIndexOfMovingSeconds: Int = getColumnIndexOrThrow(_stmt, "movingSeconds")
        val _columnIndexOfElapsedSeconds: Int = getColumnIndexOrThrow(_stmt, "elapsedSeconds")
        val _columnIndexOfActivityName: Int = getColumnIndexOrThrow(_stmt, "activityName")
        val _result: MutableList<RideRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RideRow
          val _tmpRideId: String
          _tmpRideId = _stmt.getText(_columnIndexOfRideId)
          val _tmpActivityType: String
          _tmpActivityType = _stmt.getText(_columnIndexOfActivityType)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpStartedAtOffsetSeconds: Int
          _tmpStartedAtOffsetSeconds = _stmt.getLong(_columnIndexOfStartedAtOffsetSeconds).toInt()
          val _tmpTimezoneId: String
          _tmpTimezoneId = _stmt.getText(_columnIndexOfTimezoneId)
          val _tmpFinishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFinishedAtEpochMillis)) {
            _tmpFinishedAtEpochMillis = null
          } else {
            _tmpFinishedAtEpochMillis = _stmt.getLong(_columnIndexOfFinishedAtEpochMillis)
          }
          val _tmpUploadedActivityId: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityId)) {
            _tmpUploadedActivityId = null
          } else {
            _tmpUploadedActivityId = _stmt.getText(_columnIndexOfUploadedActivityId)
          }
          val _tmpUploadedActivityUrl: String?
          if (_stmt.isNull(_columnIndexOfUploadedActivityUrl)) {
            _tmpUploadedActivityUrl = null
          } else {
            _tmpUploadedActivityUrl = _stmt.getText(_columnIndexOfUploadedActivityUrl)
          }
          val _tmpDistanceMetres: Double?
          if (_stmt.isNull(_columnIndexOfDistanceMetres)) {
            _tmpDistanceMetres = null
          } else {
            _tmpDistanceMetres = _stmt.getDouble(_columnIndexOfDistanceMetres)
          }
          val _tmpElevationGainMetres: Double?
          if (_stmt.isNull(_columnIndexOfElevationGainMetres)) {
            _tmpElevationGainMetres = null
          } else {
            _tmpElevationGainMetres = _stmt.getDouble(_columnIndexOfElevationGainMetres)
          }
          val _tmpMovingSeconds: Int?
          if (_stmt.isNull(_columnIndexOfMovingSeconds)) {
            _tmpMovingSeconds = null
          } else {
            _tmpMovingSeconds = _stmt.getLong(_columnIndexOfMovingSeconds).toInt()
          }
          val _tmpElapsedSeconds: Int?
          if (_stmt.isNull(_columnIndexOfElapsedSeconds)) {
            _tmpElapsedSeconds = null
          } else {
            _tmpElapsedSeconds = _stmt.getLong(_columnIndexOfElapsedSeconds).toInt()
          }
          val _tmpActivityName: String?
          if (_stmt.isNull(_columnIndexOfActivityName)) {
            _tmpActivityName = null
          } else {
            _tmpActivityName = _stmt.getText(_columnIndexOfActivityName)
          }
          _item = RideRow(_tmpRideId,_tmpActivityType,_tmpStartedAtEpochMillis,_tmpStartedAtOffsetSeconds,_tmpTimezoneId,_tmpFinishedAtEpochMillis,_tmpUploadedActivityId,_tmpUploadedActivityUrl,_tmpDistanceMetres,_tmpElevationGainMetres,_tmpMovingSeconds,_tmpElapsedSeconds,_tmpActivityName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the latest fix timestamp for the ride. MAX over zero rows yields NULL, so a ride with
   * no fixes returns null, which is distinct from a real timestamp of 0.
   */
  public override suspend fun lastFixAt(rideId: String): Long? {
    val _sql: String = "SELECT MAX(epochMillis) FROM fixes WHERE rideId = ?"
    return performSuspending(this.__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, rideId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the finish time and leaves distance, elevation, durations and name as they were. A
   * ride finished this way with NULL metrics then shows up in finishedNeedingBackfill. An unknown
   * rideId updates no rows and raises no error.
   */
  public override suspend fun markFinished(rideId: String, finishedAt: Long): Unit = performSuspending(this.__db, false, true) { _connection ->
    val _sql: String = "UPDATE rides SET finishedAtEpochMillis = ? WHERE rideId = ?"
    // `use` closes the prepared statement after step(), including when binding throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, finishedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, rideId)
      // step() executes the UPDATE. The number of changed rows is not read, so the caller is not
      // told whether the ride existed.
      _stmt.step()
    }
  }

  /**
   * Finishes a ride and stores its computed metrics in one UPDATE inside a transaction, so the
   * finish time and metrics are written together.
   */
  public override suspend fun markFinishedWithMetrics(
    rideId: String,
    finishedAt: Long,
    distanceMetres: Double,
    elevationGainMetres: Double,
    movingSeconds: Int,
    elapsedSeconds: Int,
    activityName: String?,
  ): Unit = performSuspending(this.__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE rides SET finishedAtEpochMillis = ?, distanceMetres = ?,
        |            elevationGainMetres = ?, movingSeconds = ?, elapsedSeconds = ?,
        |            activityName = COALESCE(activityName, ?)
        |        WHERE rideId = ?
        |        
        """.trimMargin()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, finishedAt)
      _argIndex = 2
      _stmt.bindDouble(_argIndex, distanceMetres)
      _argIndex = 3
      _stmt.bindDouble(_argIndex, elevationGainMetres)
      _argIndex = 4
      _stmt.bindLong(_argIndex, movingSeconds.toLong())
      _argIndex = 5
      _stmt.bindLong(_argIndex, elapsedSeconds.toLong())
      _argIndex = 6
      // A null activityName binds NULL, so COALESCE leaves the stored name unchanged. If both the
      // stored name and the argument are null, the name stays NULL and the ride still matches
      // finishedNeedingBackfill.
      if (activityName == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, activityName)
      }
      // rideId is the last placeholder because the WHERE clause comes after the six SET values.
      // Binding follows placeholder order, 1 through 7.
      _argIndex = 7
      _stmt.bindText(_argIndex, rideId)
      _stmt.step()
    }
  }

  /**
   * Overwrites activityName unconditionally, unlike the COALESCE in markFinishedWithMetrics. The
   * new value is kept by any later markFinishedWithMetrics call, because that call only fills a
   * NULL name.
   */
  public override suspend fun renameRide(rideId: String, name: String): Unit = performSuspending(this.__db, false, true) { _connection ->
    val _sql: String = "UPDATE rides SET activityName = ? WHERE rideId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // name is a non-null String, so this method always binds text and never sets the name back
      // to NULL.
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, rideId)
      _stmt.step()
    }
  }

  /**
   * Records the remote id and url in one statement. After this, pendingUpload no longer returns
   * the ride, and rideIdForActivity can find it by the id.
   */
  public override suspend fun markUploaded(
    rideId: String,
    id: String,
    url: String,
  ): Unit = performSuspending(this.__db, false, true) { _connection ->
    val _sql: String = "UPDATE rides SET uploadedActivityId = ?, uploadedActivityUrl = ? WHERE rideId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _argIndex = 2
      _stmt.bindText(_argIndex, url)
      _argIndex = 3
      _stmt.bindText(_argIndex, rideId)
      _stmt.step()
    }
  }

  /**
   * Deletes the ride row in its own transaction. This statement touches only `rides`; fix rows for
   * the same id are removed through deleteFixes, which runs as a separate transaction.
   */
  public override suspend fun deleteRide(rideId: String): Unit = performSuspending(this.__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM rides WHERE rideId = ?"
    // Deleting a ride changes `rides`, so an active observeRides Flow re-queries and emits a list
    // without it.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, rideId)
      _stmt.step()
    }
  }

  /**
   * Removes all fixes of the ride in one statement. Afterwards lastSequence returns -1, fixCount
   * returns 0 and lastFixAt returns null for that ride.
   */
  public override suspend fun deleteFixes(rideId: String): Unit = performSuspending(this.__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fixes WHERE rideId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, rideId)
      _stmt.step()
    }
  }

  /**
   * Reports no type converters, because every column here is bound and read directly as text, long
   * or double.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
