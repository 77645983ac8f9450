package ca.zenleren.voicebible.data.db

/** Self-assessment grades for a memory review, each with its display label. */
enum class MemoryGrade(val label: String) {
    /**
     * Labels are display text only. Reordering the entries changes each one's ordinal.
     */
    AGAIN("Not yet"),
    HARD("Shaky"),
    GOOD("Got it"),
    EASY("By heart"),
}
