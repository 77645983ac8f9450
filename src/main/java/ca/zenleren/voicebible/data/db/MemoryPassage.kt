package ca.zenleren.voicebible.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A passage the reader has chosen to carry in memory.
 */
@Entity(
    tableName = "memory_passages",
    indices = [
        Index(value = ["startRef"], unique = true),
        Index("dueAt"),
    ],
)
/**
 * The unique index allows one passage per start verse, so adding another span that starts on the
 * same verse fails. dueAt is indexed for due lookups; a dueAt of 0 is due at any later time.
 */
data class MemoryPassage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Inclusive start of the span, e.g. "JHN-3-16". */
    val startRef: String,
    /** Inclusive end of the span. Equal to [startRef] for a single verse. */
    val endRef: String,
    /** What to call it, e.g. "John 3:16" or "Romans 1:16–17". */
    val label: String,
    /** Index into the [MemoryStage] entries; anything out of range reads as the last rung. */
    val stage: Int = 0,
    /** How many times it has been heard back and graded. */
    val reps: Int = 0,
    /** The wait it earned, in days. */
    val intervalDays: Int = 0,
    /** When it next comes due. */
    val dueAt: Long = 0,
    /** The grade given at the last review. */
    val lastGrade: Int = 0,
    val addedAt: Long = 0,
    val lastReviewedAt: Long? = null,
) {
    /** Whether it has come due by [now]. */
    fun isDue(now: Long): Boolean = dueAt <= now
}
