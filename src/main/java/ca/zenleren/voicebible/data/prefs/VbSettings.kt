package ca.zenleren.voicebible.data.prefs

import ca.zenleren.voicebible.model.Reminder

/** User settings. */
data class VbSettings(
    val wpm: Int = DEFAULT_WPM,
    val recipient: String = "",
    val pledgeMinutes: Int = DEFAULT_PLEDGE,
    val darkTheme: Boolean = true,
    val playCommentary: Boolean = true,
    val setupComplete: Boolean = false,
    val cursorRef: String? = null,
    val recipients: List<String> = emptyList(),
    // The animated-video look.
    val video: VideoStyleChoice = VideoStyleChoice(),
    // Off by default: stripping room noise is opt-in.
    val noiseSuppression: Boolean = false,
    // Whether the first-run video intro has already been seen.
    val videoIntroSeen: Boolean = false,
    // Practice reminders.
    val reminders: List<Reminder> = emptyList(),
    // Theme personalisation: the accent colour and the light-theme decorations.
    // "gold" is the default accent.
    val themeAccent: String = "gold",
    val themeTexture: Boolean = true,
    val themeCandle: Boolean = true,
    // Announce a new chapter before the chunk that opens it. On by default.
    val announceChapters: Boolean = true,
    // Announce books rather than chapters. Off by default.
    val chapterBooks: Boolean = false,
) {
    companion object {
        /**
         * These also serve as the constructor defaults, so a fresh VbSettings() starts with wpm at
         * 140 and pledgeMinutes at 10.
         */
        const val DEFAULT_WPM = 140
        const val DEFAULT_PLEDGE = 10
    }
}
