package dev.dralazo.cyto.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * On-device store for rides.
 * Version 3 added the end-of-ride summary columns; 4 marked fixes that begin
 * a new run (migrated rows read 0: one continuous stretch); 5 added the activity name.
 */
@Database(
    entities = [RideRow::class, FixRow::class],
    version = 5,
    exportSchema = false,
)
abstract class CytoDatabase : RoomDatabase() {

    abstract fun rideDao(): RideDao

    companion object {
        /**
         * Volatile lets the unlocked first read see an instance published by another thread. The
         * second check inside the lock stops two builds.
         */
        @Volatile
        private var instance: CytoDatabase? = null

        fun get(context: Context): CytoDatabase =
            instance ?: synchronized(this) {
                // The application context keeps the singleton from holding an activity. Every
                // version step needs its migration listed here, or Room refuses to open an older
                // file.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CytoDatabase::class.java,
                    "cyto.db",
                ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5).build().also {
                    instance = it
                }
            }
    }
}

/** Additive: existing fixes read `pressureHpa = null` and fall back to GPS altitude. */
internal val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE fixes ADD COLUMN pressureHpa REAL")
    }
}

/** The summary columns start NULL. */
internal val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Names and types must match what onValidateSchema expects, or the open fails right after
        // migrating.
        db.execSQL("ALTER TABLE rides ADD COLUMN distanceMetres REAL")
        db.execSQL("ALTER TABLE rides ADD COLUMN elevationGainMetres REAL")
        db.execSQL("ALTER TABLE rides ADD COLUMN movingSeconds INTEGER")
        db.execSQL("ALTER TABLE rides ADD COLUMN elapsedSeconds INTEGER")
    }
}

/** Existing fixes default to 0: old data simply reads as one continuous run. */
internal val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite rejects adding a NOT NULL column without a default, so DEFAULT 0 is required
        // here.
        db.execSQL("ALTER TABLE fixes ADD COLUMN startsSegment INTEGER NOT NULL DEFAULT 0")
    }
}

/** Additive: existing rides start with no activity name. */
internal val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE rides ADD COLUMN activityName TEXT")
    }
}
