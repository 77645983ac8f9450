package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.audio.AudioEnvelope
import ca.zenleren.voicebible.ui.components.VOICE_WINDOW_MS

import java.io.File

/** The loudness envelope of the preview voice, one level per 50 ms. */
internal fun readPreviewVoiceLevels(file: File) =
    AudioEnvelope.extract(file, VOICE_WINDOW_MS)
