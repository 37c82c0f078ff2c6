package dev.dralazo.cyto.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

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
