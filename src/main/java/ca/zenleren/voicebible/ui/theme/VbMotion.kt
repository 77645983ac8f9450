package ca.zenleren.voicebible.ui.theme

/**
 * Motion tokens and recording timing values, kept in one place instead of
 * inlined as magic numbers.
 */
object VbMotion {
    /** Minimum length of a held pause (reflection). */
    const val minReflectionMs = 600L

    /** Breath periods: recording pulse and tap glow. */
    const val recPulseMs = 1550
    const val tapGlowMs = 1600

    /** Silence auto-pause: how long the input may stay quiet. */
    const val silenceTimeoutMs = 20_000L

    /** Amplitude below which input counts as silence. */
    const val silenceAmplitude = 1200

    /** Sampling tick period, count-in length, and trim durations. */
    const val tickMs = 40L
    /**
     * Whole seconds, unlike the Ms values. At the 40 ms tick, the 20 s silence timeout spans 500
     * ticks.
     */
    const val countInSeconds = 3
    const val trimLeadInMs = 120L
    const val trimTailMs = 300L

    /** Tail guard duration. */
    const val tailGuardMs = 250L
}
