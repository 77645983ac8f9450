package ca.zenleren.voicebible.data.db

/**
 * Where a passage sits on the path from the ear to the heart.
 *
 * RECORD is not on the [LADDER]; it is kept here so "what rung is this on" always has an answer.
 */
enum class MemoryStage(val label: String, val instruction: String) {
    /**
     * Stored stage values are ordinals, so reordering or inserting entries changes what saved
     * passages mean. RECORD is 0, the default stage of a new passage.
     */
    RECORD("Record it", "read it aloud once, and it is yours to learn from"),
    HEAR("Hear it", "listen to the whole passage in your own voice"),
    ECHO("Echo it", "your voice reads a verse, then you say it back"),
    TRACE("Trace it", "the words fade; say what is missing"),
    RECALL("Recall it", "only the first words remain"),
    BLIND("From the heart", "the reference alone — say it, then check");

    companion object {
        /** The stages a passage climbs through after it has been recorded. */
        val LADDER = listOf(HEAR, ECHO, TRACE, RECALL, BLIND)

        /** Out-of-range stages read as [BLIND]. */
        fun of(stage: Int): MemoryStage = entries.getOrElse(stage) { BLIND }
    }
}
