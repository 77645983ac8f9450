/*
 * Serves verse text from per-book JSON assets. Canon decides whether a book and chapter exist, and
 * each book file is parsed on first request into a chapter-to-verses map that is then shared from
 * bookCache. Chapter wraps one chapter's verse strings and adds 1-based lookups, scope, refs and a
 * word count. Passage and word-count queries expand a range through Canon and then fetch each
 * verse on its own.
 */
package ca.zenleren.voicebible.data.text

import android.content.res.AssetManager
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.model.Scope
import ca.zenleren.voicebible.model.VerseRef
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** KJV text access, read from the bundled per-book JSON assets. */
class BibleRepository(private val assets: AssetManager) {

    data class Chapter(
        val ref: ChapterRef,
        val title: String,
        /** 0-indexed by verse-1. */
        val verses: List<String>,
    ) {
        /**
         * Verse numbers are 1-based, so an out-of-range number such as 0 or verses.size+1 gives an
         * empty string rather than throwing.
         */
        fun text(verse: Int): String = verses.getOrNull(verse - 1).orEmpty()
        /**
         * Recomputed on every access; for a chapter with no verses the end ref would carry verse
         * 0.
         */
        val scope: Scope
            get() = Scope(
                VerseRef(ref.book, ref.chapter, 1),
                VerseRef(ref.book, ref.chapter, verses.size),
                verseRefs,
            )
        val verseRefs: List<VerseRef>
            get() = verses.indices.map { VerseRef(ref.book, ref.chapter, it + 1) }
        val wordCount: Int get() = verses.sumOf(Formulas::countWords)
    }

    /** Book-key → chapter → verses, parsed on first use and kept. */
    private val bookCache = ConcurrentHashMap<String, Map<Int, List<String>>>()

    suspend fun canon(): Canon = Canon.load(assets)
    fun canonOrNull(): Canon? = Canon.loadedOrNull()

    suspend fun chapter(ref: ChapterRef): Chapter? {
        val canon = canon()
        val book = canon.book(ref.book) ?: return null
        if (!book.hasChapter(ref.chapter)) return null
        // Still returns null if the parsed file has no entry for a chapter that Canon reports as
        // present.
        return Chapter(ref, canon.title(ref), versesOf(book, ref.chapter) ?: return null)
    }

    /**
     * A missing book, chapter or verse all collapse to an empty string, not null.
     */
    suspend fun text(ref: VerseRef): String =
        canon().book(ref.book)?.let { versesOf(it, ref.chapter)?.getOrNull(ref.verse - 1) }.orEmpty()

    suspend fun passage(start: VerseRef, end: VerseRef): List<Pair<VerseRef, String>> =
        canon().expand(start, end).map { it to text(it) }

    suspend fun wordCount(start: VerseRef, end: VerseRef): Int =
        passage(start, end).sumOf { (_, text) -> Formulas.countWords(text) }

    private suspend fun versesOf(book: Canon.Book, chapter: Int): List<String>? {
        // Two callers racing on an uncached book may both parse it on the IO dispatcher, but
        // putIfAbsent means only one map is ever stored.
        val map = bookCache[book.key] ?: withContext(Dispatchers.IO) {
            // Another caller may have cached the book meanwhile; prefer its copy.
            parseBook(book.key).let { bookCache.putIfAbsent(book.key, it) ?: it }
        }
        return map[chapter]
    }

    private fun parseBook(key: String): Map<Int, List<String>> {
        val json = assets.open("text/kjv/$key.json").bufferedReader().use { it.readText() }
        val chapters = JSONObject(json).getJSONArray("chapters")
        val out = HashMap<Int, List<String>>(chapters.length())
        for (i in 0 until chapters.length()) {
            val ch = chapters.getJSONObject(i)
            val verses = ch.getJSONArray("verses")
            // Chapters are keyed by their "n" field rather than array position, so the order of
            // chapters in the file does not matter.
            out[ch.getInt("n")] = List(verses.length()) { v: Int -> verses.getString(v) }
        }
        return out
    }
}
