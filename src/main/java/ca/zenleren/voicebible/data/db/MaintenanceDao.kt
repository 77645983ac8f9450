/*
 * Lists every stored file path, by clip ref from clips and by id from reflections.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.Dao
import androidx.room.Query

/**
 * Every file path the database references.
 */
@Dao
interface MaintenanceDao {
    @Query("SELECT ref, path FROM clips")
    suspend fun clipPaths(): List<RefPath>

    @Query("SELECT id, path FROM reflections")
    suspend fun reflectionPaths(): List<IdPath>
}
