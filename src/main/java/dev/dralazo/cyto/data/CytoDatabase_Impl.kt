/*
 * Supplies the concrete Room database behind CytoDatabase. It creates the rides and fixes tables
 * at schema version 5 on a fresh file, and on open it checks column by column that both tables on
 * disk match what it expects. It also registers both tables for change tracking. Room reaches the
 * tables through the delegate returned by createOpenDelegate, while callers reach them through the
 * one RideDao built lazily per instance.
 */
package dev.dralazo.cyto.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "ACTUAL_WITHOUT_EXPECT")
public class CytoDatabase_Impl : CytoDatabase() {
  /**
   * Lazy, so RideDao_Impl is created on the first rideDao() call and that same instance is
   * returned on every later call; Kotlin's default lazy mode is synchronized.
   */
  private val _rideDao: Lazy<RideDao> = lazy {
    RideDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 5 here must agree with the @Database version on CytoDatabase. Room compares the
    // first hash with the identity hash stored in room_master_table to decide whether the file's
    // schema is the expected one.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "5adec4c9044249ea3335037de2e569f7", "3a82a54889e1447b2c8fdb068b542949") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Nullability must match RideRow and the migrations. finishedAtEpochMillis, the upload
        // fields, the four summary columns and activityName are nullable, so rows carried forward
        // by MIGRATION_2_3 and MIGRATION_4_5 with NULLs still validate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rides` (`rideId` TEXT NOT NULL, `activityType` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `startedAtOffsetSeconds` INTEGER NOT NULL, `timezoneId` TEXT NOT NULL, `finishedAtEpochMillis` INTEGER, `uploadedActivityId` TEXT, `uploadedActivityUrl` TEXT, `distanceMetres` REAL, `elevationGainMetres` REAL, `movingSeconds` INTEGER, `elapsedSeconds` INTEGER, `activityName` TEXT, PRIMARY KEY(`rideId`))")
        // The composite primary key (rideId, sequence) means one ride cannot hold two fixes with
        // the same sequence. startsSegment is NOT NULL, as MIGRATION_3_4 declares it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fixes` (`rideId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `epochMillis` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `altitudeMetres` REAL, `speedMetresPerSecond` REAL, `accuracyMetres` REAL, `pressureHpa` REAL, `startsSegment` INTEGER NOT NULL, PRIMARY KEY(`rideId`, `sequence`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under a fixed id, so writing it again overwrites
        // the stored identity hash rather than adding another row; the value written equals the
        // first hash given to the delegate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5adec4c9044249ea3335037de2e569f7')")
      }

      // Removes both tables outright, losing every ride and fix; Room calls this when it recreates
      // the database instead of migrating it.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `rides`")
        connection.execSQL("DROP TABLE IF EXISTS `fixes`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the invalidation tracker is attached to this connection before
        // anything observes rides or fixes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears any full-text-search sync triggers before Room applies the migrations.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with TableInfo.read on the
      // live connection. The first mismatch returns false with an Expected/Found message, so fixes
      // is only checked once rides has passed.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsRides: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type, notNull, primary-key position, default value and
        // origin. Position 1 makes rideId the only key column of rides; 0 means the column is not
        // part of the key.
        _columnsRides.put("rideId", TableInfo.Column("rideId", "TEXT", true, 1, null, 1))
        _columnsRides.put("activityType", TableInfo.Column("activityType", "TEXT", true, 0, null, 1))
        _columnsRides.put("startedAtEpochMillis", TableInfo.Column("startedAtEpochMillis", "INTEGER",
            true, 0, null, 1))
        _columnsRides.put("startedAtOffsetSeconds", TableInfo.Column("startedAtOffsetSeconds",
            "INTEGER", true, 0, null, 1))
        _columnsRides.put("timezoneId", TableInfo.Column("timezoneId", "TEXT", true, 0, null, 1))
        _columnsRides.put("finishedAtEpochMillis", TableInfo.Column("finishedAtEpochMillis",
            "INTEGER", false, 0, null, 1))
        _columnsRides.put("uploadedActivityId", TableInfo.Column("uploadedActivityId", "TEXT",
            false, 0, null, 1))
        _columnsRides.put("uploadedActivityUrl", TableInfo.Column("uploadedActivityUrl", "TEXT",
            false, 0, null, 1))
        _columnsRides.put("distanceMetres", TableInfo.Column("distanceMetres", "REAL", false, 0,
            null, 1))
        _columnsRides.put("elevationGainMetres", TableInfo.Column("elevationGainMetres", "REAL",
            false, 0, null, 1))
        _columnsRides.put("movingSeconds", TableInfo.Column("movingSeconds", "INTEGER", false, 0,
            null, 1))
        _columnsRides.put("elapsedSeconds", TableInfo.Column("elapsedSeconds", "INTEGER", false, 0,
            null, 1))
        _columnsRides.put("activityName", TableInfo.Column("activityName", "TEXT", false, 0, null,
            1))
        val _foreignKeysRides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRides: TableInfo = TableInfo("rides", _columnsRides, _foreignKeysRides, _indicesRides)
        val _existingRides: TableInfo = TableInfo.read(connection, "rides")
        if (!_infoRides.equals(_existingRides)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rides(dev.dralazo.cyto.data.RideRow).
              | Expected:
              |""".trimMargin() + _infoRides + """
              |
              | Found:
              |""".trimMargin() + _existingRides)
        }
        val _columnsFixes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFixes.put("rideId", TableInfo.Column("rideId", "TEXT", true, 1, null, 1))
        // Key position 2, after rideId at position 1, mirrors PRIMARY KEY(rideId, sequence) in the
        // CREATE statement.
        _columnsFixes.put("sequence", TableInfo.Column("sequence", "INTEGER", true, 2, null, 1))
        _columnsFixes.put("epochMillis", TableInfo.Column("epochMillis", "INTEGER", true, 0, null, 1))
        _columnsFixes.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsFixes.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsFixes.put("altitudeMetres", TableInfo.Column("altitudeMetres", "REAL", false, 0,
            null, 1))
        _columnsFixes.put("speedMetresPerSecond", TableInfo.Column("speedMetresPerSecond", "REAL",
            false, 0, null, 1))
        _columnsFixes.put("accuracyMetres", TableInfo.Column("accuracyMetres", "REAL", false, 0,
            null, 1))
        _columnsFixes.put("pressureHpa", TableInfo.Column("pressureHpa", "REAL", false, 0, null, 1))
        _columnsFixes.put("startsSegment", TableInfo.Column("startsSegment", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysFixes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFixes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFixes: TableInfo = TableInfo("fixes", _columnsFixes, _foreignKeysFixes, _indicesFixes)
        val _existingFixes: TableInfo = TableInfo.read(connection, "fixes")
        if (!_infoFixes.equals(_existingFixes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |fixes(dev.dralazo.cyto.data.FixRow).
              | Expected:
              |""".trimMargin() + _infoFixes + """
              |
              | Found:
              |""".trimMargin() + _existingFixes)
        }
        // Both tables matched, so the open proceeds without error.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Observers of rides or fixes are notified when either table changes; there are no shadow
    // tables or views to map.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rides", "fixes")
  }

  public override fun clearAllTables() {
    // false tells performClear there are no foreign keys to handle; it deletes every row in both
    // tables but keeps the schema.
    super.performClear(false, "rides", "fixes")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps RideDao to the converter classes that its implementation reports it needs.
    _typeConvertersMap.put(RideDao::class, RideDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Empty because no auto-migration specs exist; every upgrade goes through the hand-written
    // migrations added in CytoDatabase.get.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    // No auto-migrations are returned, so every version step from 1 to 5 depends on the manual
    // MIGRATION objects.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the one lazily created DAO, so callers share a single instance per
   * database.
   */
  public override fun rideDao(): RideDao = _rideDao.value
}
