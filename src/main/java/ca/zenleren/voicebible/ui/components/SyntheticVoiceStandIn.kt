// Stand-in: a copy of audio/SyntheticVoice.kt while audio/ is left out of the build (pom.xml);
// delete this file when audio/ comes in.
package ca.zenleren.voicebible.audio

import kotlin.math.PI
import kotlin.math.sin

/**
 * Loudness envelope of a synthetic voice: syllable pulses grouped into
 * phrases, each phrase followed by a quiet breath.
 */
object SyntheticVoice {
    private const val SYLLABLE_SEC = 0.21f   // length of one syllable pulse
    private const val PHRASE_SEC = 2.9f      // phrase period, breath included
    private const val SPOKEN_SEC = 2.35f     // spoken part of each phrase
    private const val BREATH = 0.03f         // level during the breath; also the floor

    fun level(tSec: Float): Float {
        val t = tSec.coerceAtLeast(0f)
        val within = t % PHRASE_SEC
        // The last 0.55 s of each 2.9 s period is breath.
        if (within > SPOKEN_SEC) return BREATH

        // Each syllable is a half-sine pulse with its own height.
        val syllable = t / SYLLABLE_SEC
        // Counted from the absolute time, so syllable boundaries do not reset at each phrase.
        val n = syllable.toInt()
        val frac = syllable - n
        // Syllable height lies in [0.28, 1].
        val wobble = hash(n) * 0.72f + 0.28f
        val sub = wobble * sin(frac * PI).toFloat()

        // The phrase swells towards the middle of its spoken part.
        val phrase = sin(within / SPOKEN_SEC * PI).toFloat() * 0.28f

        // The phrase factor ranges 0.72 to 1. The floor keeps syllable troughs at breath level.
        return (sub * (phrase + 0.72f)).coerceIn(BREATH, 1f)
    }

    /** Deterministic pseudo-random value in [0, 1] for [i]. */
    private fun hash(i: Int): Float {
        var x = i * -0x61c88647
        x = x xor (x ushr 15)
        x *= -0x7a143595
        x = x xor (x ushr 13)
        // Sixteen bits divided by 65535 give a value in [0, 1].
        return ((x ushr 8) and 0xFFFF) / 65535f
    }
}
