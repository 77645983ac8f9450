package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.audio.AudioEnvelope

import java.io.File

/** The loudness envelope of the recording, in 50 buckets. */
internal fun readEnvelopeLevels(file: File) = AudioEnvelope.extract(file, 50)
