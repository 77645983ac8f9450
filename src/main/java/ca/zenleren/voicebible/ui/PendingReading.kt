package ca.zenleren.voicebible.ui

import ca.zenleren.voicebible.model.VerseRef

/** A verse range waiting to be read, with an optional title and whether it covers a whole chapter. */
data class PendingReading(
    val start: VerseRef,
    val end: VerseRef,
    val title: String?,
    val wholeChapter: Boolean,
)
