package ca.zenleren.voicebible.model

/**
 * A scheduled reminder: when it's due (hour:minute on chosen weekdays) and
 * what to serve ("today's psalms", "the next First Hour reading" or "continue
 * where left off"). `days` is a 7-bit weekday mask, bit 0 = Sunday … bit 6 =
 * Saturday (matching java.util.Calendar.DAY_OF_WEEK). Persisted as one string
 * per reminder, joined into a single blob.
 */
data class Reminder(
    val id: Int,
    val hour: Int,
    val minute: Int,
    /** bit 0 = Sunday … bit 6 = Saturday */
    val days: Int,
    /** "psalms", "continue" or "firstHour" */
    val kind: String,
    val enabled: Boolean = true
) {
    /**
     * Minutes are zero-padded and hours are not, e.g. 7:05.
     */
    val timeLabel: String get() = "%d:%02d".format(hour, minute)

    val daysLabel: String
        get() = when (days) {
            ALL_DAYS -> "every day"
            WEEKDAYS -> "weekdays"
            WEEKEND -> "weekends"
            else -> DAY_LETTERS.filterIndexed { i, _ -> days and (1 shl i) != 0 }.joinToString(" ")
        }

    val kindLabel: String
        get() = when (kind) {
            KIND_PSALMS -> "today's psalms"
            KIND_CONTINUE -> "carry on where you left off"
            KIND_FIRST_HOUR -> "the next First Hour reading"
            else -> kind
        }

    /** Next fire time strictly after [now] (epoch ms), or null if never. */
    fun nextTriggerAt(now: Long = System.currentTimeMillis()): Long? {
        // A zero mask can never match a day, so it returns null without searching.
        if (days == 0 || !enabled) return null
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, hour)
            set(java.util.Calendar.MINUTE, minute)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }
        // Eight steps cover today plus the next seven days, so every weekday gets checked after
        // today's slot has passed. For example, at Monday 9:00 a Monday-only 8:00 reminder matches
        // on the eighth step.
        repeat(8) {
            // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 gives mask bits 0 to
            // 6.
            val bit = 1 shl (cal.get(java.util.Calendar.DAY_OF_WEEK) - 1)
            if (cal.timeInMillis > now && (days and bit) != 0) return cal.timeInMillis
            cal.add(java.util.Calendar.DAY_OF_YEAR, 1)
        }
        return null
    }

    companion object {
        const val KIND_PSALMS = "psalms"
        const val KIND_CONTINUE = "continue"
        const val KIND_FIRST_HOUR = "firstHour"
        val KINDS = listOf(KIND_CONTINUE, KIND_FIRST_HOUR, KIND_PSALMS)
        const val ALL_DAYS = 0b1111111
        const val WEEKDAYS = 0b0111110
        const val WEEKEND = 0b1000001
        val DAY_LETTERS = listOf("Su", "Mo", "Tu", "We", "Th", "Fr", "Sa")

        fun encodeAll(list: List<Reminder>): String =
            list.joinToString(RECORD) { it.encode() }

        /**
         * Blank records are skipped, so an empty blob yields an empty list, as does null.
         */
        fun decodeAll(blob: String?): List<Reminder> =
            blob?.split(RECORD)?.mapNotNull { if (it.isBlank()) null else decode(it) } ?: emptyList()

        private const val FIELD = ";"
        /**
         * Field values, kind included, must not contain ";" or this separator, since decoding
         * splits on both.
         */
        private const val RECORD = "\u001E"

        fun decode(s: String): Reminder? {
            val p = s.split(FIELD)
            // Records with fewer than six fields are rejected, and extra fields are ignored.
            if (p.size < 6) return null
            return Reminder(
                id = p[0].toIntOrNull() ?: return null,
                hour = p[1].toIntOrNull() ?: return null,
                minute = p[2].toIntOrNull() ?: return null,
                days = p[3].toIntOrNull() ?: return null,
                kind = p[4],
                enabled = p[5] == "1"
            )
        }
    }

    fun encode(): String = listOf(id, hour, minute, days, kind, if (enabled) 1 else 0).joinToString(FIELD)
}
