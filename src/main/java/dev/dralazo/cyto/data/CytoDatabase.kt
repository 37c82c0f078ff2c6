package dev.dralazo.cyto.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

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
