/*
 * Stores listening sessions. start inserts a row, keepVerse records the last kept verse and the
 * running count, and closeOrphans stamps endedAt on every row whose endedAt is still null.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    @Insert
    suspend fun start(session: SessionRow): Long

    @Update
    suspend fun update(session: SessionRow)

    /** Ends every session still left open, at [at]. */
    @Query("UPDATE sessions SET endedAt = :at WHERE endedAt IS NULL")
    suspend fun closeOrphans(at: Long)

    @Query("SELECT * FROM sessions ORDER BY startedAt DESC LIMIT 1")
    suspend fun latest(): SessionRow?

    @Query("UPDATE sessions SET lastKeptRef = :ref, versesKept = :versesKept WHERE id = :id")
    suspend fun setKept(id: Long, ref: String?, versesKept: Int)

    /**
     * Runs setKept inside a Room transaction; versesKept is stored as given, not added to the old
     * count.
     */
    @Transaction
    suspend fun keepVerse(sessionId: Long, ref: String, versesKept: Int) =
        setKept(sessionId, ref, versesKept)

    @Query("SELECT * FROM sessions ORDER BY startedAt DESC")
    fun observeAll(): Flow<List<SessionRow>>
}
