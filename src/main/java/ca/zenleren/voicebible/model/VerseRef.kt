/*
 * Identifies a verse by book, chapter and verse number and converts it to and from display strings
 * and underscore-joined file stems, including reflection stems that end in an _R ordinal. Parsing
 * returns null on malformed input or a chapter or verse below 1, and parse throws instead.
 */
package ca.zenleren.voicebible.model

data class VerseRef(
    val book: String,
    val chapter: Int,
    val verse: Int
) : Comparable<VerseRef> {

    val canonical: String get() = "$book $chapter:$verse"

    fun short(bookAbbrev: String = book): String = "$bookAbbrev $chapter:$verse"

    val fileStem: String get() = "${book.replace(' ', '_')}_${chapter}_$verse"

    val chapterRef: ChapterRef get() = ChapterRef(book, chapter)

    /** File stem of this verse's reflection number [ordinal]. */
    fun reflectionStem(ordinal: Int): String = "${fileStem}_R$ordinal"

    /** Canonical reference carrying a -R[ordinal] suffix. */
    fun reflectionRef(ordinal: Int): String = "$canonical-R$ordinal"

    /**
     * Books compare by name as plain strings, not in biblical order, so "Acts" sorts before
     * "Genesis".
     */
    override fun compareTo(other: VerseRef): Int = when {
        book != other.book -> book.compareTo(other.book)
        chapter != other.chapter -> chapter.compareTo(other.chapter)
        else -> verse.compareTo(other.verse)
    }

    override fun toString(): String = canonical

    companion object {
        /**
         * The lazy book group is followed by whitespace and then chapter:verse at the end, so "1
         * John 3:16" yields the book "1 John".
         */
        private val PATTERN = Regex("""^(.+?)\s+(\d+):(\d+)$""")

        fun parseOrNull(s: String): VerseRef? {
            val m = PATTERN.matchEntire(s.trim()) ?: return null
            val chapter = m.groupValues[2].toIntOrNull() ?: return null
            val verse = m.groupValues[3].toIntOrNull() ?: return null
            if (chapter < 1 || verse < 1) return null
            return VerseRef(m.groupValues[1].trim(), chapter, verse)
        }

        fun parse(s: String): VerseRef =
            parseOrNull(s) ?: error("not a verse reference: '$s'")

        /** Reads back a fileStem like "Job_42_10" into a reference, or null. */
        fun fromFileStem(stem: String): VerseRef? {
            // Spaces in book names were written as underscores, so the last two parts are the
            // chapter and verse and the rest rejoin as the book: "Song_of_Songs_2_1" gives Song of
            // Songs 2:1.
            val parts = stem.split('_')
            if (parts.size < 3) return null
            val verse = parts.last().toIntOrNull() ?: return null
            val chapter = parts[parts.size - 2].toIntOrNull() ?: return null
            if (chapter < 1 || verse < 1) return null
            val book = parts.subList(0, parts.size - 2).joinToString(" ")
            return if (book.isBlank()) null else VerseRef(book, chapter, verse)
        }

        /** Splits a reflection stem like "Job_42_10_R2" into (verse, ordinal), or null. */
        fun reflectionFromStem(stem: String): Pair<VerseRef, Int>? {
            // The last "_R" marks the suffix: "Job_42_10_R2" splits into ordinal 2 and the stem
            // "Job_42_10".
            val idx = stem.lastIndexOf("_R")
            if (idx < 0) return null
            val ord = stem.substring(idx + 2).toIntOrNull() ?: return null
            if (ord < 1) return null
            val verse = fromFileStem(stem.substring(0, idx)) ?: return null
            return verse to ord
        }
    }
}
