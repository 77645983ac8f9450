package ca.zenleren.voicebible.ui.settings

/**
 * Keys of the sub-pages reachable from the settings root list.
 */
object SettingsPages {
    /**
     * The key alone picks the sub-page, so each value must differ; RECORDING and RECORDINGS differ
     * only by a trailing s.
     */
    const val PACE = "pace"
    const val PEOPLE = "people"
    const val VIDEO = "video"
    const val APPEARANCE = "appearance"
    const val REMINDERS = "reminders"
    const val RECORDING = "recording"
    const val RECORDINGS = "recordings"
    const val ABOUT = "about"
}
