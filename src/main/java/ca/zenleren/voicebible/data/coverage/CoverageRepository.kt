package ca.zenleren.voicebible.data.coverage

import ca.zenleren.voicebible.data.db.VbDatabase
import ca.zenleren.voicebible.data.text.BibleRepository
import ca.zenleren.voicebible.data.text.Canon
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.VerseRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The library, as the user experiences it: how much of the canon the voice has been
 * recorded for, book by book, chapter by chapter, down to individual verses.
 *
 * All of this is derived from the `clip` rows -- the unique verses that carry a *playable*
 * take. Reflections do not count (they sit in [Snapshot.reflectionCount]).
 *
 * A chapter is **complete** when every verse of it is recorded; until then it is
 * **partial**.
 */
class CoverageRepository(private val db: VbDatabase, private val bible: BibleRepository) {

    /** Recorded state of one chapter, as the user sees it. */
    enum class ChapterState { SILENT, PARTIAL, COMPLETE }

    /** How one book is covered: how many verses of each chapter have a take. */
    data class BookCoverage(
        val book: Canon.Book,
        val versesByChapter: IntArray,
    ) {
        /** Chapters fully recorded. */
        val chaptersComplete: Int
            get() = versesByChapter.indices.count { i ->
                val total = book.verseCounts.getOrElse(i) { 0 }
                // The guard keeps a chapter with no known verse count from ever counting as
                // complete, and `>=` still treats it as complete when more takes than verses are
                // counted.
                total > 0 && versesByChapter[i] >= total
            }

        /** Chapters with at least one take (complete or partial). */
        val chaptersTouched: Int
            get() = versesByChapter.count { it > 0 }

        val versesRecorded: Int
            get() = versesByChapter.sum()

        val isComplete: Boolean
            get() = chaptersComplete == book.chapterCount

        fun state(chapter: Int): ChapterState {
            // Chapters are 1-based, so an out-of-range chapter or verse count falls back to 0 and
            // reads as SILENT.
            val got = versesByChapter.getOrElse(chapter - 1) { 0 }
            val total = book.verseCounts.getOrElse(chapter - 1) { 0 }
            return when {
                total > 0 && got >= total -> ChapterState.COMPLETE
                got > 0 -> ChapterState.PARTIAL
                else -> ChapterState.SILENT
            }
        }

        // Compare the per-chapter counts by content, not by array identity.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BookCoverage) return false
            return book == other.book && versesByChapter.contentEquals(other.versesByChapter)
        }

        /**
         * Uses the content hash so it agrees with equals above.
         */
        override fun hashCode(): Int = book.hashCode() * 31 + versesByChapter.contentHashCode()
    }

    /** A point-in-time picture of coverage. Immutable; recompute after any recording. */
    data class Snapshot(
        val canon: Canon,
        /** Every book of the canon, in order (silent books carry an all-zero array). */
        val books: List<BookCoverage>,
        /** Every recorded verse, canonical refs ("John 3:16"). */
        val recordedRefs: Set<String>,
        val totalVersesRecorded: Int,
        val totalChaptersComplete: Int,
        /** Total length of every playable take, in ms. */
        val totalMillis: Long,
        val reflectionCount: Int,
    ) {
        /** Whole-canon completion, 0..100, over chapters. */
        val percent: Int
            get() = if (canon.totalChapters == 0) 0
            else Math.round(totalChaptersComplete * 100f / canon.totalChapters)

        /** Whole hours of voice, rounded. */
        val hours: Int get() = Math.round(totalMillis / 3_600_000f)

        /** "12 min in your voice" / "not yet" / "3 hours in your voice". */
        val voiceLabel: String
            get() {
                // Rounds to whole minutes, so 29,999 ms reads "not yet" and 30,000 ms reads "1
                // min". From 90 minutes on it switches to hours: 90 min is 1.5, which rounds to "2
                // hours".
                val min = Math.round(totalMillis / 60_000f)
                return when {
                    min < 1 -> "not yet"
                    min < 90 -> "$min min in your voice"
                    else -> "${Math.round(min / 60f)} hours in your voice"
                }
            }

        /** Coverage for one book by name ("John"), or null when it is not in the canon. */
        fun book(name: String): BookCoverage? = books.find { it.book.name == name }

        fun isRecorded(ref: VerseRef): Boolean = ref.canonical in recordedRefs

        fun versesRecordedIn(ref: ChapterRef): Int =
            book(ref.book)?.versesByChapter?.getOrElse(ref.chapter - 1) { 0 } ?: 0

        fun state(ref: ChapterRef): ChapterState =
            book(ref.book)?.state(ref.chapter) ?: ChapterState.SILENT
    }

    /** Computes a snapshot on the IO dispatcher. */
    suspend fun snapshot(): Snapshot = withContext(Dispatchers.IO) {
        val canon = bible.canon()
        // Takes that are not playable add nothing to refs, minutes or chapter counts.
        val clips = db.clips().all().filter { it.isPlayable }
        val reflections = db.reflections().all().count { it.isPlayable }

        // Seed every book so silent books render (and count as zero) too.
        val byBook = canon.books.associate { it.name to IntArray(it.chapterCount) }
        val refs = HashSet<String>(clips.size)
        var millis = 0L

        for (clip in clips) {
            refs.add(clip.ref)
            millis += clip.durationMs
            // A ref that does not parse still counts toward recordedRefs and totalMillis but
            // toward no chapter.
            val ref = VerseRef.parseOrNull(clip.ref) ?: continue
            // Books outside the canon are skipped, as are chapters beyond the book's chapter
            // count.
            val row = byBook[ref.book] ?: continue
            val index = ref.chapter - 1
            if (index in row.indices) row[index]++
        }

        Snapshot(
            canon = canon,
            books = canon.books.map { BookCoverage(it, byBook[it.name] ?: IntArray(it.chapterCount)) },
            recordedRefs = refs,
            totalVersesRecorded = refs.size,
            totalChaptersComplete = canon.books.sumOf {
                // Built from the same arrays as books, so the total matches the per-book figures.
                BookCoverage(it, byBook[it.name] ?: IntArray(it.chapterCount)).chaptersComplete
            },
            totalMillis = millis,
            reflectionCount = reflections,
        )
    }
}
