package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.audio.AudioEnvelope

import java.io.File

/** The loudness envelope of the recording, one level per 50 ms. */
internal fun readEnvelopeLevels(file: File) = AudioEnvelope.extract(file, 50)
