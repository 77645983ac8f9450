/*
 * Names one chapter of one book, and prints as its canonical "Book N" text.
 */
package ca.zenleren.voicebible.model

/** One chapter of one book, e.g. John 3. */
data class ChapterRef(
    val book: String,
    val chapter: Int
) {

    val canonical: String get() = "$book $chapter"

    override fun toString(): String = canonical
}
