/*
 * Pure arithmetic on word counts and reading paces. It counts words, turns words and a pace into
 * labels and durations, and measures a pace back from a timed take. Fixed word totals for the
 * Psalter, the Gospels and the whole Bible feed the plan estimates through wordsPerSitting.
 */
package ca.zenleren.voicebible.model

import kotlin.math.ceil
import kotlin.math.roundToInt

/** Reading-pace arithmetic: words, words a minute, and the times they make. */
object Formulas {

    /** The paces a reader can have; measured paces are clamped into it. */
    val WPM_RANGE: IntRange = 60..300

    /** Words in the bundled KJV text, as [countWords] counts them. */
    private const val PSALTER_WORDS = 42_685
    private const val GOSPEL_WORDS = 83_883
    private const val BIBLE_WORDS = 789_634

    private val SPACE = Regex("""\s+""")

    /**
     * Words are split on runs of whitespace, and the empty pieces left by leading or trailing
     * space are dropped, so "  In the beginning " counts 3.
     */
    fun countWords(text: String): Int = text.split(SPACE).count { it.isNotEmpty() }

    /** "3 min", "1 hr 5 min"; "" for no words. A reading under a minute shows as 1 min. */
    fun readingTimeLabel(words: Int, wpm: Int): String {
        if (words <= 0 || wpm <= 0) return ""
        // The minutes are rounded up. 130 words at 120 wpm is 1.08, so "2 min". 150 minutes gives
        // "2 hr 30 min", and 120 minutes gives "2 hr".
        val minutes = ceil(words.toDouble() / wpm).toInt()
        return if (minutes < 60) "$minutes min"
               else if (minutes % 60 == 0) "${minutes / 60} hr"
               else "${minutes / 60} hr ${minutes % 60} min"
    }

    /** How long [words] take to read aloud at [wpm]. */
    fun verseDurationMs(words: Int, wpm: Int): Long =
        if (wpm <= 0) 0L else words * 60_000L / wpm

    /** The pace of a take, or null when it has no words or no length. */
    fun measuredWpm(words: Int, durationMs: Long): Int? =
        if (words <= 0 || durationMs <= 0L) null else (words * 60_000.0 / durationMs).roundToInt()

    /** The pace of a timed reading of [words] in [seconds], within [WPM_RANGE]. */
    fun calibrateWpm(words: Int, seconds: Double): Int {
        // A stop before the clock moved reads as the fastest pace rather than a division by zero.
        if (seconds <= 0.0) return WPM_RANGE.last
        // Example: 30 words in 12.5 s is 144 wpm. 100 words in 10 s would be 600, so it is clamped
        // to 300.
        return (words * 60.0 / seconds).roundToInt().coerceIn(WPM_RANGE)
    }

    /**
     * A sitting's word budget: 150 wpm for 10 minutes gives 1,500 words.
     */
    fun wordsPerSitting(wpm: Int, minutes: Int): Int = wpm * minutes

    /** Daily sittings of [minutes] it takes to read the whole Psalter. */
    fun psalterDays(wpm: Int, minutes: Int): Int = days(PSALTER_WORDS, wpm, minutes)

    /** Daily sittings of [minutes] it takes to read the four Gospels. */
    fun gospelDays(wpm: Int, minutes: Int): Int = days(GOSPEL_WORDS, wpm, minutes)

    /** Years of daily sittings of [minutes] it takes to read the whole Bible. */
    fun wholeBibleYears(wpm: Int, minutes: Int): Double =
        BIBLE_WORDS.toDouble() / wordsPerSitting(wpm, minutes).coerceAtLeast(1) / 365.0

    /** Hours of reading aloud that the whole Bible takes. */
    fun wholeBibleHours(wpm: Int): Int = (BIBLE_WORDS.toDouble() / wpm.coerceAtLeast(1) / 60.0).roundToInt()

    /**
     * coerceAtLeast(1) keeps a zero pace or zero minutes from dividing by zero. The count is
     * rounded up, so a last partial sitting still counts as a day.
     */
    private fun days(words: Int, wpm: Int, minutes: Int): Int =
        ceil(words.toDouble() / wordsPerSitting(wpm, minutes).coerceAtLeast(1)).toInt()
}
