package ca.zenleren.voicebible.data.prefs

/** User choices for the video style: a named preset plus its appearance and commentary settings. */
data class VideoStyleChoice(
    val preset: String = "Candlelight",
    val background: String = "#161514",
    val text: String = "#EFECE6",
    val transition: String = "still",
    val viz: String = "candle",
    val commentaryContrast: Boolean = true,
    val commentaryFullViz: Boolean = true,
)
