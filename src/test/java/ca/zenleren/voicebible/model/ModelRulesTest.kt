/*
 * Pins the pure arithmetic of Formulas and the word lists of Announcements with fixed numbers,
 * using no Android runtime.
 */
package ca.zenleren.voicebible.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelRulesTest {

    @Test
    fun paceArithmetic() {
        // Runs of spaces and newlines, including leading and trailing ones, count as one break, so
        // five words remain.
        assertEquals(5, Formulas.countWords("  The LORD is\nmy shepherd "))
        assertEquals("", Formulas.readingTimeLabel(0, 140))
        assertEquals("1 min", Formulas.readingTimeLabel(20, 140))
        assertEquals("1 hr 5 min", Formulas.readingTimeLabel(140 * 65, 140))
        // Seven words at 140 words a minute take 7 × 60000 / 140 = 3000 ms.
        assertEquals(3000L, Formulas.verseDurationMs(7, 140))
        // Ten words in 4 s are 10 × 60 / 4 = 150 words a minute, and a zero duration gives null
        // instead of a division by zero.
        assertEquals(150, Formulas.measuredWpm(10, 4000))
        assertNull(Formulas.measuredWpm(10, 0))
        // Eighty-one words in 32.4 s give 81 × 60 / 32.4 = 150.
        assertEquals(150, Formulas.calibrateWpm(81, 32.4))
        // A stop before the clock moved, or an absurd pace, stays inside the range.
        assertEquals(Formulas.WPM_RANGE.last, Formulas.calibrateWpm(81, 0.0))
        assertEquals(Formulas.WPM_RANGE.first, Formulas.calibrateWpm(81, 600.0))
        assertEquals(31, Formulas.psalterDays(140, 10))
        assertEquals(1.5, Formulas.wholeBibleYears(140, 10), 0.1)
    }

    @Test
    fun announcementsNameTheBookChapterAndVerses() {
        assertEquals(listOf("psalms", "chapter", "23", "verses", "1", "to", "6"),
            Announcements.intro("psalms", 150, 23, 1, 6))
        assertEquals(listOf("john", "chapter", "3", "verse", "16"), Announcements.intro("john", 21, 3, 16, 16))
        // A one-chapter book says no chapter; books alone say only the book.
        assertEquals(listOf("jude"), Announcements.intro("jude", 1, 1))
        assertEquals(listOf("psalms"), Announcements.intro("psalms", 150, 23, 1, 6, withChapter = false))
        val words = Announcements.vocabulary(listOf(Announcements.BookName("1corinthians", "1 Corinthians")))
        // Every slug appears once, even with a book name added to the built-in words.
        assertEquals(words.size, words.map { it.slug }.toSet().size)
        assertEquals("First Corinthians", words.first { it.slug == "1corinthians" }.say)
        assertEquals("one hundred seventy-six", words.last().say)
    }
}
