/*
 * Loads the book table from a bundled JSON asset once, caches it in the companion, and answers
 * reference questions against it: whether a reference exists, how references sort, how a span
 * expands into verses, which chapter comes next or before, and how references are shown as text.
 * Every lookup resolves the book by its display name through the name map. The book's position in
 * the list drives both ordering and walking across books. [load] must finish before [loadedOrNull]
 * returns anything but null.
 */
package ca.zenleren.voicebible.data.text

import android.content.res.AssetManager
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.VerseRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Canonical table of contents for the bundled Bible text.
 *
 * Loaded once from `assets/text/canon.json`.
 * Provides book ordering, chapter/verse counts, and the canonical ordering of
 * references via [order].
 */
class Canon private constructor(
    val translation: String,           // "KJV"
    val books: List<Book>,
) {

    /**
     * The parser sets index to the book's position in the books list, so books[index] is always
     * that book; expand, nextChapter and previousChapter rely on this.
     */
    data class Book(
        val key: String,
        val name: String,
        val abbrev: String,
        val chapterCount: Int,
        val verseCounts: List<Int>,
        val words: Int,                // total words in this book's text
        val index: Int,                // 0-based canonical order
    ) {
        /**
         * Returns 0 for chapter 0, negatives, or chapters past the verse list, so callers can loop
         * 1..verseCount without a separate bounds check.
         */
        fun verseCount(chapter: Int): Int =
            if (chapter < 1 || chapter > verseCounts.size) 0 else verseCounts[chapter - 1]

        fun hasChapter(chapter: Int): Boolean = chapter in 1..chapterCount

        /** True for books from The New Testament (index ≥ 39). */
        val isNewTestament: Boolean get() = index >= FIRST_NT_INDEX
    }

    /**
     * If two books share a name or key, associateBy keeps the later one.
     */
    private val byName: Map<String, Book> = books.associateBy { it.name }
    private val byKey:  Map<String, Book> = books.associateBy { it.key }

    /**
     * These totals are recomputed on every read, not stored.
     */
    val totalChapters: Int get() = books.sumOf { it.chapterCount }
    val totalVerses: Int   get() = books.sumOf { it.verseCounts.sum() }
    val totalWords: Int    get() = books.sumOf { it.words }

    fun book(name: String): Book? = byName[name]
    fun byKey(key: String): Book? = byKey[key]

    /** Canonical ordering number — books earlier = lower. Useful as a sort key. */
    fun order(ref: VerseRef): Long {
        // An unknown book sorts after every known one. Example: book index 42, chapter 3, verse 16
        // gives 42,003,016. Chapters and verses must stay below 1000 or the fields overlap.
        val b = byName[ref.book] ?: return Long.MAX_VALUE
        return (b.index * 1_000_000L) + (ref.chapter * 1_000L) + ref.verse
    }

    fun order(ref: ChapterRef): Long {
        // This equals the verse order of verse 0 in the same chapter, so a chapter sorts just
        // before its own verses.
        val b = byName[ref.book] ?: return Long.MAX_VALUE
        return (b.index * 1_000_000L) + (ref.chapter * 1_000L)
    }

    fun exists(ref: VerseRef): Boolean {
        val b = byName[ref.book] ?: return false
        if (!b.hasChapter(ref.chapter)) return false
        return ref.verse in 1..b.verseCount(ref.chapter)
    }

    fun exists(ref: ChapterRef): Boolean {
        val b = byName[ref.book] ?: return false
        return b.hasChapter(ref.chapter)
    }

    fun versesOf(ref: ChapterRef): List<VerseRef> {
        val b = byName[ref.book] ?: return emptyList()
        if (!b.hasChapter(ref.chapter)) return emptyList()
        return (1..b.verseCount(ref.chapter)).map { v ->
            VerseRef(ref.book, ref.chapter, v)
        }
    }

    /**
     * Expand a (start, end) span into a list of verse refs.
     */
    fun expand(start: VerseRef, end: VerseRef): List<VerseRef> {
        // Walks book indices from start to end. Only the first book starts at start.chapter and
        // only the last stops at end.chapter; every book in between is taken whole. Example: if
        // Genesis 50 has 26 verses, Genesis 50:25 to Exodus 1:2 yields 50:25, 50:26, 1:1 and 1:2.
        val sb = byName[start.book] ?: return emptyList()
        val eb = byName[end.book] ?: return emptyList()
        // A reversed span returns an empty list instead of being swapped.
        if (order(start) > order(end)) return emptyList()
        val out = mutableListOf<VerseRef>()
        var bi = sb.index
        while (bi <= eb.index) {
            val book = books[bi]
            val ch0 = if (bi == sb.index) start.chapter else 1
            val ch1 = if (bi == eb.index) end.chapter else book.chapterCount
            for (ch in ch0..ch1) {
                // Chapters the book lacks, such as a start chapter beyond its end, are skipped.
                if (!book.hasChapter(ch)) continue
                val vs = if (bi == sb.index && ch == start.chapter) start.verse else 1
                val ve = if (bi == eb.index && ch == end.chapter) end.verse else book.verseCount(ch)
                // An end verse past the chapter's length is clipped, and a start verse past the
                // end gives an empty range.
                for (v in vs..minOf(ve, book.verseCount(ch))) {
                    out += VerseRef(book.name, ch, v)
                }
            }
            bi++
        }
        return out
    }

    /** Next chapter in canonical order — wraps to the next book when needed. */
    fun nextChapter(ref: ChapterRef): ChapterRef? {
        val b = byName[ref.book] ?: return null
        if (ref.chapter < b.chapterCount) return ChapterRef(b.name, ref.chapter + 1)
        // Returns null after the last chapter of the last book.
        val nextBook = books.getOrNull(b.index + 1) ?: return null
        return ChapterRef(nextBook.name, 1)
    }

    fun previousChapter(ref: ChapterRef): ChapterRef? {
        val b = byName[ref.book] ?: return null
        if (ref.chapter > 1) return ChapterRef(b.name, ref.chapter - 1)
        // Stepping back from chapter 1 lands on the last chapter of the previous book, and returns
        // null from the first book.
        val prevBook = books.getOrNull(b.index - 1) ?: return null
        return ChapterRef(prevBook.name, prevBook.chapterCount)
    }

    /** "Abbrev 3:16" style, using the book's abbreviation when known. */
    fun short(ref: VerseRef): String {
        val b = byName[ref.book]
        val abbr = b?.abbrev ?: ref.book
        return "$abbr ${ref.chapter}:${ref.verse}"
    }

    /** Display title for chapter-level prompts and headers. Psalms are singular. */
    fun title(ref: ChapterRef): String {
        // The match is on the exact name string "Psalms".
        return if (ref.book == "Psalms") "Psalm ${ref.chapter}"
               else "${ref.book} ${ref.chapter}"
    }

    /** Display title for verse-level spans; chapter title when verse 1 through last. */
    fun title(start: VerseRef, end: VerseRef): String {
        val sb = byName[start.book]
        val ct = title(ChapterRef(start.book, start.chapter))
        return when {
            // Example: Psalms 23:1 to 23:6, with 6 verses in that chapter, gives "Psalm 23". With
            // an unknown book the count is -1, so this case does not apply.
            start.verse == 1 && start.book == end.book && start.chapter == end.chapter
                    && end.verse == (sb?.verseCount(start.chapter) ?: -1) -> ct
            // Gives forms like "John 3:16" or "John 3:16–18".
            start.book == end.book && start.chapter == end.chapter ->
                if (start.verse == end.verse) "$ct:${start.verse}" else "$ct:${start.verse}–${end.verse}"
            start.book == end.book ->
                "${start.book} ${start.chapter}:${start.verse} – ${end.chapter}:${end.verse}"
            else -> "${short(start)} – ${short(end)}"
        }
    }

    companion object {
        private const val ASSET = "text/canon.json"

        /** Book index at which The New Testament begins. */
        const val FIRST_NT_INDEX = 39

        /**
         * Volatile makes a value written inside the lock visible to loadedOrNull without taking
         * the lock.
         */
        @Volatile private var cached: Canon? = null

        /** Hot-path read-only access — does NOT touch disk. Returns null until [load] succeeds. */
        fun loadedOrNull(): Canon? = cached

        /** One-time asynchronous load. Subsequent calls return the cached value. */
        suspend fun load(assets: AssetManager): Canon = cached ?: withContext(Dispatchers.IO) {
            // The check is repeated under the companion's lock, so concurrent first calls parse
            // only once.
            synchronized(this) {
                cached ?: parse(assets).also { cached = it }
            }
        }

        private fun parse(assets: AssetManager): Canon {
            // A missing asset or malformed JSON throws out of load and leaves the cache null, so a
            // later call tries again.
            val raw = assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(raw)
            val arr  = root.getJSONArray("books")
            val list = ArrayList<Book>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val versesArr = o.getJSONArray("verses")
                val versesList = ArrayList<Int>(versesArr.length())
                for (j in 0 until versesArr.length()) versesList += versesArr.getInt(j)
                list += Book(
                    key = o.getString("key"),
                    name = o.getString("name"),
                    abbrev = o.getString("abbrev"),
                    chapterCount = o.getInt("chapters"),
                    verseCounts = versesList,
                    words = o.getInt("words"),
                    index = i,
                )
            }
            // Falls back to "KJV" when the key is absent.
            val translation = root.optString("translation", "KJV")
            return Canon(translation, list)
        }
    }
}
