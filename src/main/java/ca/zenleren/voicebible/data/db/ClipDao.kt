/*
 * Reads and writes rows of the clips table, keyed by verse ref, either as one-shot suspend calls
 * or as Flows that emit again when the table changes. A clip counts as playable only while
 * missingSince is null: markMissing and markPresent set and clear that timestamp, and the playable
 * and verse-count queries filter on it.
 */
package ca.zenleren.voicebible.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ClipDao {
    @Query("SELECT * FROM clips WHERE ref = :ref")
    suspend fun byRef(ref: String): ClipRow?

    @Query("SELECT * FROM clips WHERE ref = :ref")
    fun observeByRef(ref: String): Flow<ClipRow?>

    @Query("SELECT ref FROM clips WHERE missingSince IS NULL")
    fun observePlayableRefs(): Flow<List<String>>

    /**
     * Matches refs of the form "prefix:verse" plus a ref equal to the prefix itself, so "John 3"
     * matches "John 3:16" and "John 3" but not "John 30:1".
     */
    @Query("SELECT * FROM clips WHERE ref LIKE :chapterPrefix || ':%' OR ref LIKE :chapterPrefix")
    fun observeChapter(chapterPrefix: String): Flow<List<ClipRow>>

    /**
     * Returns the highest stored takeNo plus one, or 1 when no row has this ref; a stored take of
     * 2 gives 3.
     */
    @Query("SELECT coalesce(max(takeNo), 0) + 1 FROM clips WHERE ref = :ref")
    suspend fun takeNo(ref: String): Int

    @Upsert
    suspend fun upsert(clip: ClipRow)

    @Delete
    suspend fun delete(clip: ClipRow)

    @Query("UPDATE clips SET missingSince = :at WHERE ref = :ref")
    suspend fun markMissing(ref: String, at: Long)

    /** Clears the missing flag. */
    @Query("UPDATE clips SET missingSince = NULL WHERE ref = :ref")
    suspend fun markPresent(ref: String)

    @Query("SELECT COUNT(DISTINCT ref) FROM clips WHERE missingSince IS NULL")
    fun observeVerseCount(): Flow<Int>

    /**
     * Distinct owned chapters = distinct (book, chapter) prefixes of clip refs.
     */
    @Query("SELECT COUNT(DISTINCT substr(ref, 1, instr(ref, ':') - 1)) FROM clips WHERE instr(ref, ':') > 0")
    fun observeChapterCount(): Flow<Int>

    @Query("SELECT * FROM clips")
    suspend fun all(): List<ClipRow>
}
