/*
 * Builds the words a reading is announced with and the order they are said in. vocabulary lists
 * every Term once, in three groups: the fixed words, the books with duplicate keys dropped, and
 * the numbers 1 to MAX_NUMBER. intro then picks slugs from that same set for one book, chapter and
 * verse range. So every slug intro returns has a Term, as long as the book key was among the books
 * given and the numbers stay within 1..MAX_NUMBER. Two private helpers turn numbers and numbered
 * book names into the words the reader says.
 */
package ca.zenleren.voicebible.model

/**
 * The words a reading is announced with ("Psalms, chapter 23, verses 1 to 6"), each recorded
 * once in the reader's own voice and joined in front of a reading. A [Term] is one such word;
 * its slug names its recording.
 */
object Announcements {

    enum class Group(val label: String) { WORDS("words"), BOOKS("books"), NUMBERS("numbers") }

    /** [label] is what the list shows, [say] what the reader says aloud. */
    data class Term(val slug: String, val label: String, val say: String, val group: Group)

    data class BookName(val key: String, val name: String)

    const val CHAPTER = "chapter"
    const val VERSE = "verse"
    const val VERSES = "verses"
    const val TO = "to"

    /** The highest chapter or verse number (Psalm 119 has 176 verses). */
    const val MAX_NUMBER = 176

    private val ORDINALS = mapOf("1" to "First", "2" to "Second", "3" to "Third")
    /**
     * Indexed by the value 0..19. Slot 0 only keeps the indexes aligned, since number never asks
     * for zero.
     */
    private val ONES = listOf("", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen")
    /**
     * Indexed by the tens digit. Slots 0 and 1 are never read, because numbers under 20 go to
     * ONES.
     */
    private val TENS = listOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")

    /** Every word that [intro] can ask for, slugs unique: the few words, the books, the numbers. */
    fun vocabulary(books: List<BookName>): List<Term> =
        listOf(CHAPTER, VERSE, VERSES, TO).map { Term(it, it, it, Group.WORDS) } +
            books.distinctBy { it.key }.map { Term(it.key, it.name, spoken(it.name), Group.BOOKS) } +
            (1..MAX_NUMBER).map { Term("$it", "$it", number(it), Group.NUMBERS) }

    /**
     * The slugs to play, in order, before a reading of [chapter] of the book [bookKey]: the book,
     * then (unless [withChapter] is off or the book has one chapter) the chapter, then the verses
     * when a range is given.
     */
    fun intro(
        bookKey: String,
        bookChapters: Int,
        chapter: Int,
        verseFrom: Int? = null,
        verseTo: Int? = null,
        withChapter: Boolean = true,
    ): List<String> = buildList {
        // The book slug always leads. A one-chapter book with withChapter on still gets its
        // verses: intro("jude", 1, 1, 3, 5) gives jude, verses, 3, to, 5.
        add(bookKey)
        // With withChapter off, the verse range is dropped too, not only the chapter.
        if (!withChapter) return@buildList
        // Example: intro("psalms", 150, 23, 1, 6) gives psalms, chapter, 23, verses, 1, to, 6.
        if (bookChapters > 1) { add(CHAPTER); add("$chapter") }
        if (verseFrom == null) return@buildList
        // A single verse, or a range whose ends match, takes the singular word: verseFrom 3 with
        // verseTo 3 gives verse, 3.
        if (verseTo == null || verseTo == verseFrom) { add(VERSE); add("$verseFrom") }
        else { add(VERSES); add("$verseFrom"); add(TO); add("$verseTo") }
    }

    /** "1 Corinthians" is said "First Corinthians". */
    private fun spoken(name: String): String {
        // The blank default makes a one-word name such as "Genesis" give an empty rest. Its head
        // then misses ORDINALS, so the name comes back unchanged.
        val (head, rest) = name.substringBefore(' ') to name.substringAfter(' ', "")
        // Only the heads 1 to 3 are replaced: "2 Kings" becomes "Second Kings".
        return ORDINALS[head]?.let { "$it $rest" } ?: name
    }

    /**
     * Covers 1..199, which is enough for MAX_NUMBER. 176 gives "one hundred " + number(76), which
     * is "one hundred seventy-six". 100 gives "one hundred", and 40 gives "forty" with no hyphen.
     */
    private fun number(n: Int): String = when {
        n >= 100 -> "one hundred" + if (n > 100) " " + number(n - 100) else ""
        n < 20 -> ONES[n]
        else -> TENS[n / 10] + if (n % 10 > 0) "-" + ONES[n % 10] else ""
    }
}
