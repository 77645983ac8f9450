/*
 * Builds the one sentence that goes with a shared reading.
 */
package ca.zenleren.voicebible.model

/** The words that go with a reading someone is sent. */
object Invite {

    fun shareText(title: String): String =
        "$title, read aloud for you, verse by verse, in my own voice."
}
