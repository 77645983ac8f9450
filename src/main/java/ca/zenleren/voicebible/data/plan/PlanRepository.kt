/*
 * Parses two bundled JSON assets into immutable plan data and serves them through suspend
 * accessors that cache the parsed result per repository instance. liturgy() and circumstances()
 * read a volatile cache first; on a miss they move to the IO dispatcher, take the instance lock
 * and check again before parsing, so concurrent callers share one parse. A parse that throws
 * leaves the cache empty, so the next call parses again. The companion computes the Julian Pascha
 * as a Gregorian date and, from it, the 11-week Resurrection Gospel number.
 */
package ca.zenleren.voicebible.data.plan

import android.content.res.AssetManager
import ca.zenleren.voicebible.model.VerseRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Loads the structured reading plan from bundled assets. Pure data.
 */
class PlanRepository(private val assets: AssetManager) {

    /** One kathisma with the KJV psalm chapters it covers. */
    data class Kathisma(val n: Int, val lxxLabel: String, val kjvChapters: List<Int>) {
        val label: String get() = "Kathisma $n"
        /**
         * first() throws on an empty kjvChapters; with several chapters only the ends are shown,
         * so [1, 2, 3, 4, 5, 6, 7, 8] reads "Psalms 1–8".
         */
        val psalmLabel: String
            get() = if (kjvChapters.size == 1) "Psalm ${kjvChapters.first()}"
                    else "Psalms ${kjvChapters.first()}–${kjvChapters.last()}"
    }

    data class Eothinon(
        val n: Int,
        val book: String,
        val chapter: Int,
        val verseFrom: Int,
        val verseTo: Int,
    ) {
        val label: String get() = "Resurrection Gospel $n"
        val reference: String get() = "$book $chapter:$verseFrom–$verseTo"
        /**
         * The label becomes the passage title, and why stays empty.
         */
        fun asPassage(): Passage = Passage(book, chapter, verseFrom, verseTo, title = label)
    }

    /** A reference to a passage: whole chapter when verse bounds are null. */
    data class Passage(
        val book: String,
        val chapter: Int,
        val verseFrom: Int?,
        val verseTo: Int?,
        val why: String = "",
        val title: String = "",
    ) {
        /**
         * One missing bound is enough to treat the passage as a whole chapter, though start() and
         * endVerseOr() still fall back independently.
         */
        val isWholeChapter: Boolean get() = verseFrom == null || verseTo == null
        fun start(): VerseRef = VerseRef(book, chapter, verseFrom ?: 1)
        /**
         * The caller supplies the chapter's last verse, which is used only when verseTo is null.
         */
        fun endVerseOr(lastVerse: Int): VerseRef = VerseRef(book, chapter, verseTo ?: lastVerse)
    }

    data class Circumstance(
        val id: String,
        val title: String,
        val friendLine: String,
        val passages: List<Passage>,
    )

    data class Liturgy(
        val sixPsalms: List<Int>,
        val penitential: List<Int>,
        val ascentsFrom: Int,
        val ascentsTo: Int,
        val kathismata: List<Kathisma>,
        /** dow (1=Sunday…7=Saturday) → kathisma numbers read that day. */
        val weekdayKathisma: Map<Int, List<Int>>,
        val eothina: List<Eothinon>,
        val gospelReadings: List<Passage>,
        val epistleReadings: List<Passage>,
        /** The opening of Psalm 1. */
        val symbolicPsalmNote: String,
        /** The opening of Psalm 118 (KJV 119). */
        val beatitudesNote: String,
        /** The kathisma that holds Psalm 118 (KJV 119). */
        val beatitudesKathisma: Int,
    ) {
        fun kathisma(n: Int): Kathisma? = kathismata.firstOrNull { it.n == n }
        /**
         * A day outside 1..7 gives an empty list, and numbers with no matching kathisma are
         * silently dropped.
         */
        fun kathismaFor(dayOfWeek: Int): List<Kathisma> =
            (weekdayKathisma[dayOfWeek] ?: emptyList()).mapNotNull(::kathisma)
    }

    /**
     * Volatile lets the lock-free fast path in the accessors see a value published by another
     * thread.
     */
    @Volatile private var liturgyCache: Liturgy? = null
    @Volatile private var circumstancesCache: List<Circumstance>? = null

    /**
     * The synchronized re-check stops two callers that both missed the cache from parsing twice.
     */
    suspend fun liturgy(): Liturgy = liturgyCache ?: withContext(Dispatchers.IO) {
        synchronized(this) {
            liturgyCache ?: parseLiturgy().also { liturgyCache = it }
        }
    }

    suspend fun circumstances(): List<Circumstance> = circumstancesCache ?: withContext(Dispatchers.IO) {
        synchronized(this) {
            circumstancesCache ?: parseCircumstances().also { circumstancesCache = it }
        }
    }

    /**
     * Linear search; with duplicate ids the first category in file order wins.
     */
    suspend fun circumstance(id: String): Circumstance? = circumstances().firstOrNull { it.id == id }

    private fun parseLiturgy(): Liturgy {
        // Each get call throws JSONException on a missing or mistyped key, which fails the whole
        // parse.
        val json = JSONObject(read("plan/liturgy.json"))

        val kathismata = json.getJSONArray("kathismata").let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Kathisma(o.getInt("n"), o.getString("lxxLabel"), o.getJSONArray("kjvChapters").toIntList())
            }
        }

        val weekObj = json.getJSONObject("weekdayKathisma")
        // Keys follow Calendar.DAY_OF_WEEK numbering (Sunday = 1); a missing day yields an empty
        // list instead of an error.
        val weekdayKathisma = mapOf(1 to "sun", 2 to "mon", 3 to "tue", 4 to "wed", 5 to "thu", 6 to "fri", 7 to "sat")
            .mapValues { (_, key) -> weekObj.optJSONArray(key)?.toIntList() ?: emptyList() }

        val eothina = json.getJSONArray("eothina").let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Eothinon(o.getInt("n"), o.getString("book"), o.getInt("chapter"), o.getInt("verseFrom"), o.getInt("verseTo"))
            }
        }

        return Liturgy(
            sixPsalms = json.getJSONArray("sixPsalms").toIntList(),
            penitential = json.getJSONArray("penitential").toIntList(),
            ascentsFrom = json.getJSONObject("ascents").getInt("from"),
            ascentsTo = json.getJSONObject("ascents").getInt("to"),
            kathismata = kathismata,
            weekdayKathisma = weekdayKathisma,
            eothina = eothina,
            gospelReadings = json.getJSONArray("gospelReadings").toPassages(),
            epistleReadings = json.getJSONArray("epistleReadings").toPassages(),
            symbolicPsalmNote = json.getString("symbolicPsalmNote"),
            beatitudesNote = json.getString("beatitudesNote"),
            beatitudesKathisma = json.getInt("beatitudesKathisma"),
        )
    }

    private fun parseCircumstances(): List<Circumstance> {
        val json = JSONObject(read("plan/circumstances.json"))
        val arr = json.getJSONArray("categories")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Circumstance(
                id = o.getString("id"),
                title = o.getString("title"),
                friendLine = o.getString("friendLine"),
                passages = o.getJSONArray("passages").toPassages(),
            )
        }
    }

    private fun read(path: String): String =
        assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /**
     * getInt throws if an element is not numeric.
     */
    private fun JSONArray.toIntList(): List<Int> = (0 until length()).map { getInt(it) }

    private fun JSONArray.toPassages(): List<Passage> = (0 until length()).map { i ->
        val o = getJSONObject(i)
        Passage(
            book = o.getString("book"),
            chapter = o.getInt("chapter"),
            verseFrom = if (o.isNull("verseFrom")) null else o.getInt("verseFrom"),
            verseTo = if (o.isNull("verseTo")) null else o.getInt("verseTo"),
            why = o.optString("why", ""),
            title = o.optString("title", ""),
        )
    }

    companion object {
        /**
         * Pascha for a given year, computed on the Julian calendar and
         * converted to the Gregorian date.
         */
        fun pascha(year: Int): GregorianCalendar {
            // Worked example for 2024: a=0, b=1, c=10, d=205%30=25, e=160%7=6, so day=53, giving
            // April 22 Julian and May 5 Gregorian after adding 13.
            val a = year % 4
            val b = year % 7
            val c = year % 19
            val d = (19 * c + 15) % 30
            val e = (2 * a + 4 * b + 6 * d + 6) % 7
            // The smallest value, 22, is March 22; values above 31 spill into April.
            val day = 22 + d + e
            val julianMonth = if (day <= 31) 3 else 4
            val julianDay = if (day <= 31) day else day - 31
            // Gregorian = Julian + 13 days (1900–2099)
            val offset = when {
                year < 1900 -> 12
                year < 2100 -> 13
                else -> 14
            }
            val base = GregorianCalendar(TimeZone.getDefault())
            // clear() zeroes the time fields, so the result is local midnight of the computed day.
            base.clear()
            base.set(year, julianMonth - 1, julianDay)
            // add() rolls across month ends, so April 22 plus 13 becomes May 5.
            base.add(Calendar.DAY_OF_MONTH, offset)
            return base
        }

        /**
         * Fixed 7-day length in milliseconds, which the week count divides by.
         */
        private const val WEEK_MS = 7L * 24 * 60 * 60 * 1000

        /**
         * The eothinon number (1–11) for a date, counted in an 11-week cycle
         * from All Saints' Sunday, which falls 56 days after Pascha.
         */
        fun eothinonNumber(millis: Long): Int? {
            val cal = GregorianCalendar(TimeZone.getDefault())
            cal.timeInMillis = millis
            val year = cal.get(Calendar.YEAR)
            val easter = pascha(year)
            // A date before this year's Pascha belongs to the cycle that began after last year's
            // Pascha.
            val allSaints = allSaintsSunday(if (cal.timeInMillis < easter.timeInMillis) pascha(year - 1) else easter)
            // Between Pascha and All Saints' Sunday no number applies.
            if (cal.timeInMillis < allSaints.timeInMillis) return null
            // Integer division floors, so days 0–6 after All Saints give week 0 (number 1), and
            // day 77 gives week 11, which wraps back to number 1.
            val weeks = ((cal.timeInMillis - allSaints.timeInMillis) / WEEK_MS).toInt()
            if (weeks < 0) return null
            return weeks % 11 + 1
        }

        private fun allSaintsSunday(pascha: GregorianCalendar): GregorianCalendar {
            val c = pascha.clone() as GregorianCalendar
            // Fifty-six days is eight whole weeks, so the result stays on the same weekday as
            // Pascha.
            c.add(Calendar.DAY_OF_MONTH, 56)
            return c
        }
    }
}
