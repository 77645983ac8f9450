/*
 * Reads and writes spoken reflections, each pinned to an anchor verse and an ordinal. Callers take
 * the next free ordinal from nextOrdinal before inserting or re-anchoring, because afterRef and
 * ordinal together must be unique. markMissing and markPresent switch missingSince, which decides
 * whether a row is playable. The observe queries emit fresh lists as the table changes.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ReflectionDao {
    @Insert
    suspend fun insert(reflection: ReflectionRow): Long

    @Update
    suspend fun update(reflection: ReflectionRow)

    @Delete
    suspend fun delete(reflection: ReflectionRow)

    /** Records where the audio now is and clears the missing mark. */
    @Query("UPDATE reflections SET path = :path, missingSince = NULL WHERE id = :id")
    suspend fun markPresent(id: Long, path: String)

    /**
     * Leaves path as it is, so the row stays unplayable until markPresent clears the mark.
     */
    @Query("UPDATE reflections SET missingSince = :at WHERE id = :id")
    suspend fun markMissing(id: Long, at: Long)

    /** Moves the reflection to a new anchor, remembering the one it came from. */
    @Query("UPDATE reflections SET afterRef = :toRef, ordinal = :toOrdinal, reAnchoredFrom = :fromRef WHERE id = :id")
    suspend fun reAnchor(id: Long, fromRef: String, toRef: String, toOrdinal: Int)

    /**
     * Gives one past the highest ordinal on ref, or 1 when it has none; ordinals 1 and 3 give 4,
     * so gaps are never refilled.
     */
    @Query("SELECT COALESCE(MAX(ordinal), 0) + 1 FROM reflections WHERE afterRef = :ref")
    suspend fun nextOrdinal(ref: String): Int

    /**
     * The unique index lets at most one row match.
     */
    @Query("SELECT * FROM reflections WHERE afterRef = :ref AND ordinal = :ordinal LIMIT 1")
    suspend fun byAnchor(ref: String, ordinal: Int): ReflectionRow?

    @Query("SELECT * FROM reflections WHERE afterRef = :ref ORDER BY ordinal ASC")
    suspend fun forVerse(ref: String): List<ReflectionRow>

    /** Every reflection whose anchor starts with [chapterPrefix]. */
    @Query("SELECT * FROM reflections WHERE substr(afterRef, 1, length(:chapterPrefix)) = :chapterPrefix")
    suspend fun forChapter(chapterPrefix: String): List<ReflectionRow>

    @Query("SELECT * FROM reflections ORDER BY recordedAt DESC")
    fun observeAll(): Flow<List<ReflectionRow>>

    /** How many reflections each anchor verse has. */
    @Query("SELECT afterRef, COUNT(*) AS n FROM reflections GROUP BY afterRef")
    fun observeCountsByVerse(): Flow<List<ReflectionCount>>

    @Query("SELECT COUNT(*) FROM reflections")
    fun observeCount(): Flow<Int>

    @Query("SELECT * FROM reflections")
    suspend fun all(): List<ReflectionRow>
}
