/*
 * Declares the app's Room database of four entity tables at schema version 3, with one DAO per
 * table plus a maintenance DAO. open builds it on the file voicebible.db with a single registered
 * upgrade step, from version 2 to 3. That step adds the memory_passages table and its two indexes.
 */
package ca.zenleren.voicebible.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Database(
    entities = [ClipRow::class, ReflectionRow::class, SessionRow::class, MemoryPassage::class],
    version = 3,
    exportSchema = true,
)
abstract class VbDatabase : RoomDatabase() {
    abstract fun clips(): ClipDao
    abstract fun reflections(): ReflectionDao
    abstract fun sessions(): SessionDao
    abstract fun memory(): MemoryDao
    abstract fun maintenance(): MaintenanceDao

    companion object {
        /**
         * This DDL must match the MemoryPassage entity exactly, because Room checks the schema
         * after migrating and throws on a mismatch. IF NOT EXISTS lets the step run again without
         * failing.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `memory_passages` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `startRef` TEXT NOT NULL,
                        `endRef` TEXT NOT NULL,
                        `label` TEXT NOT NULL,
                        `stage` INTEGER NOT NULL,
                        `reps` INTEGER NOT NULL,
                        `intervalDays` INTEGER NOT NULL,
                        `dueAt` INTEGER NOT NULL,
                        `lastGrade` INTEGER NOT NULL,
                        `addedAt` INTEGER NOT NULL,
                        `lastReviewedAt` INTEGER
                    )
                    """.trimIndent(),
                )
                // The unique index over start and end refs means a given passage range can be
                // stored only once; inserting the same pair again hits a constraint.
                connection.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_memory_passages_startRef_endRef` " +
                        "ON `memory_passages` (`startRef`, `endRef`)",
                )
                // Indexes dueAt so lookups and ordering by due time avoid a full table scan.
                connection.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_memory_passages_dueAt` " +
                        "ON `memory_passages` (`dueAt`)",
                )
            }
        }

        /**
         * Each call builds a separate database instance over the same file.
         */
        fun open(context: Context): VbDatabase =
            Room.databaseBuilder(context, VbDatabase::class.java, "voicebible.db")
                .addMigrations(MIGRATION_2_3)
                .build()
    }
}
