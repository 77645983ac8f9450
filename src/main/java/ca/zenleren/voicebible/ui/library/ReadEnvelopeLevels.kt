package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.audio.AudioEnvelope
import ca.zenleren.voicebible.ui.components.VOICE_WINDOW_MS

import java.io.File

/** The loudness envelope of the recording, one level per 50 ms. */
internal fun readEnvelopeLevels(file: File) = AudioEnvelope.extract(file, VOICE_WINDOW_MS)
