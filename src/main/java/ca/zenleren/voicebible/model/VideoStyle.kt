package ca.zenleren.voicebible.model

import android.graphics.Color
import ca.zenleren.voicebible.data.prefs.VideoStyleChoice

/**
 * The look of a verse video: colours, verse transition and visualizer.
 *
 * [PRESETS] are ready-made combinations; [from] / [choiceOf] round-trip a style through
 * [VideoStyleChoice] (the persisted form). [commentaryContrast] and [commentaryFullViz]
 * are carried along so the commentary-video choice persists too.
 */
data class VideoStyle(
    val name: String,
    val background: Int,
    val text: Int,
    val accent: Int,
    val transition: Transition,
    val viz: Viz,
    val commentaryContrast: Boolean = true,
    val commentaryFullViz: Boolean = true,
) {
    /**
     * A moving transition or any visualizer makes the style animated.
     */
    val animated: Boolean get() = transition != Transition.STILL || viz != Viz.NONE

    /** How verses are presented on screen. */
    enum class Transition(val key: String, val label: String) {
        STILL("still", "still cards"),
        SLIDE("slide", "scrolling left–right"),
        TELEPROMPTER("teleprompter", "teleprompter"),
        RISE("rise", "scrolling up–down");

        companion object {
            /**
             * Keys are what gets persisted, so renaming one makes stored choices fall back to
             * STILL.
             */
            fun of(key: String): Transition = entries.firstOrNull { it.key == key } ?: STILL
        }
    }

    /** Optional visualizer; [NONE] disables it. */
    enum class Viz(val key: String, val label: String) {
        NONE("none", "none"),
        BARS("bars", "meter bars"),
        WAVE("wave", "scrolling waveform"),
        ORB("orb", "breathing orb"),
        RING("ring", "halo ring"),
        CANDLE("candle", "candle light");

        companion object {
            /**
             * Keys are what gets persisted, so renaming one makes stored choices fall back to
             * NONE.
             */
            fun of(key: String): Viz = entries.firstOrNull { it.key == key } ?: NONE
        }
    }

    companion object {
        /** Backdrop colour swatches. */
        val BACKGROUNDS = listOf("#161514", "#0F1115", "#2A120E", "#1B2419", "#E9DAB9", "#F5F1E8")

        /** Text colour swatches. */
        val TEXTS = listOf("#EFECE6", "#FACB8D", "#F2E5DC", "#241B10")

        /** The built-in styles; the first is the default. */
        val PRESETS = listOf(
            VideoStyle(
                "Candlelight", 0xFF161514.toInt(), 0xFFEFECE6.toInt(), 0xFFE1AD66.toInt(),
                Transition.STILL, Viz.CANDLE, commentaryContrast = false, commentaryFullViz = false,
            ),
            VideoStyle(
                "Midnight", 0xFF0F1115.toInt(), 0xFFE8ECF2.toInt(), 0xFF9FB4D8.toInt(),
                Transition.RISE, Viz.BARS, commentaryContrast = false, commentaryFullViz = false,
            ),
            VideoStyle(
                "Parchment", 0xFFE9DAB9.toInt(), 0xFF241B10.toInt(), 0xFF8E2A1C.toInt(),
                Transition.SLIDE, Viz.RING, commentaryContrast = false, commentaryFullViz = false,
            ),
            VideoStyle(
                "Ivory", 0xFFF5F1E8.toInt(), 0xFF22201B.toInt(), 0xFFA06F24.toInt(),
                Transition.TELEPROMPTER, Viz.ORB, commentaryContrast = false, commentaryFullViz = false,
            ),
            VideoStyle(
                "Vigil", 0xFF2A120E.toInt(), 0xFFF2E5DC.toInt(), 0xFFD96A50.toInt(),
                Transition.STILL, Viz.CANDLE, commentaryContrast = false, commentaryFullViz = false,
            ),
        )

        /**
         * Reordering PRESETS changes the default and the fallback for unknown preset names.
         */
        val DEFAULT: VideoStyle get() = PRESETS.first()

        /** Look up a preset by [name] (case-insensitive); falls back to [DEFAULT]. */
        fun preset(name: String): VideoStyle = PRESETS.firstOrNull { it.name.equals(name, true) } ?: DEFAULT

        /**
         * Rebuild a [VideoStyle] from a persisted [choice]: the chosen [choice.preset] as the
         * base, with the user's colour overrides, transition, visualizer, and commentary flags
         * applied on top.
         */
        fun from(choice: VideoStyleChoice): VideoStyle {
            // An unknown preset name gives DEFAULT as the base. The accent is never persisted, so
            // it always comes from this base preset.
            val base = preset(choice.preset)
            // An unknown transition or viz key falls back to STILL or NONE, not to the base
            // preset's own values.
            return base.copy(
                background = parse(choice.background, base.background),
                text = parse(choice.text, base.text),
                transition = Transition.of(choice.transition),
                viz = Viz.of(choice.viz),
                commentaryContrast = choice.commentaryContrast,
                commentaryFullViz = choice.commentaryFullViz,
            )
        }

        /** Flatten a [style] into its persistable [VideoStyleChoice]. */
        fun choiceOf(style: VideoStyle) = VideoStyleChoice(
            preset = style.name,
            background = hex(style.background),
            text = hex(style.text),
            transition = style.transition.key,
            viz = style.viz.key,
            commentaryContrast = style.commentaryContrast,
            commentaryFullViz = style.commentaryFullViz,
        )

        /**
         * A string that Color.parseColor rejects with IllegalArgumentException yields the preset's
         * colour instead of failing the whole rebuild.
         */
        fun parse(hex: String, fallback: Int): Int = try {
            Color.parseColor(hex)
        } catch (_: IllegalArgumentException) {
            fallback
        }

        /**
         * Masking to the low 24 bits drops alpha, so 0xFF161514 becomes "#161514".
         * Color.parseColor reads a six-digit hex back as fully opaque, so opaque colours
         * round-trip exactly.
         */
        fun hex(color: Int): String = "#%06X".format(color and 0xFFFFFF)
    }
}
