/*
 * Reads and writes rows of memory_passages, comparing each next_due_at with a caller-supplied now
 * in epoch ms. Queries can list due passages, count them, list all passages, or find one by span
 * or id.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Scheduling queries use epoch-ms as the comparison key.
 */
@Dao
interface MemoryDao {
    /**
     * Suspended passages are skipped, and a passage whose next_due_at equals now is already due;
     * the earliest is first.
     */
    @Query("SELECT * FROM memory_passages WHERE suspended = 0 AND next_due_at <= :now ORDER BY next_due_at ASC")
    suspend fun due(now: Long): List<MemoryPassage>

    /**
     * now is fixed when the Flow is created, so the count does not grow as time passes until a new
     * Flow is made.
     */
    @Query("SELECT COUNT(*) FROM memory_passages WHERE suspended = 0 AND next_due_at <= :now")
    fun observeDueCount(now: Long): Flow<Int>

    @Query("SELECT * FROM memory_passages ORDER BY next_due_at ASC")
    fun observeAll(): Flow<List<MemoryPassage>>

    @Query("SELECT * FROM memory_passages")
    suspend fun all(): List<MemoryPassage>

    @Query("SELECT * FROM memory_passages WHERE ref_start = :start AND ref_end = :end LIMIT 1")
    suspend fun bySpan(start: String, end: String): MemoryPassage?

    @Query("SELECT * FROM memory_passages WHERE id = :id")
    suspend fun byId(id: Long): MemoryPassage?

    @Upsert
    suspend fun upsert(passage: MemoryPassage): Long

    @Query("DELETE FROM memory_passages WHERE id = :id")
    suspend fun delete(id: Long)
}
