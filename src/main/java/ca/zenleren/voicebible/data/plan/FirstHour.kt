package ca.zenleren.voicebible.data.plan

/**
 * The First Hour, as data: fifteen short passages meant to be taken in order,
 * followed by a final entry that is not a verse but asks for a blessing in the
 * user's own words.
 */
object FirstHour {

    data class Entry(
        val n: Int,
        val title: String,
        val passage: PlanRepository.Passage,
    )

    /** The passages plus the final, non-verse entry. */
    val size: Int
        get() = entries.size + 1

    /** Title and prompt of the final entry, which is not a passage. */
    const val OWN_BLESSING_TITLE: String = "A blessing in your own words"
    /**
     * Shown with OWN_BLESSING_TITLE as the entry after the last passage.
     */
    const val OWN_BLESSING_PROMPT: String =
        "Say what you would want them to hear. There is no wrong version of this."

    /**
     * from and to default to null, for passages given by chapter alone with no verse range.
     */
    private fun p(book: String, chapter: Int, from: Int? = null, to: Int? = null) =
        PlanRepository.Passage(book, chapter, from, to)

    /**
     * Numbered 1 to 15 in list order. The blessing in the user's own words has no Entry here, so
     * size is 16.
     */
    val entries: List<Entry> = listOf(
        Entry(1, "The blessing", p("Numbers", 6, 24, 26)),
        Entry(2, "The Shepherd", p("Psalms", 23)),
        Entry(3, "He shall keep thee", p("Psalms", 121)),
        Entry(4, "The shelter", p("Psalms", 91)),
        Entry(5, "In the beginning", p("Genesis", 1)),
        Entry(6, "The commandments", p("Exodus", 20, 1, 17)),
        Entry(7, "He was wounded", p("Isaiah", 53)),
        Entry(8, "The Beatitudes", p("Matthew", 5, 1, 16)),
        Entry(9, "The Lord's Prayer", p("Matthew", 6, 5, 15)),
        Entry(10, "The Nativity", p("Luke", 2, 1, 20)),
        Entry(11, "The Word", p("John", 1, 1, 18)),
        Entry(12, "The Resurrection", p("John", 20, 1, 18)),
        Entry(13, "Love", p("1 Corinthians", 13)),
        Entry(14, "Nothing can separate us", p("Romans", 8, 31, 39)),
        Entry(15, "All things new", p("Revelation", 21, 1, 7)),
    )
}
