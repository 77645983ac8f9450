/*
 * Bundles a start and end reference with its ordered verses, giving count, position lookup and a
 * cross-book check.
 */
package ca.zenleren.voicebible.model

data class Scope(
    val start: VerseRef,
    val end: VerseRef,
    val verses: List<VerseRef>
) {
    val size: Int get() = verses.size

    fun indexOf(ref: VerseRef): Int = verses.indexOf(ref)

    val crossesBooks: Boolean get() = start.book != end.book
}
