package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.audio.AudioEnvelope

import java.io.File

/** The loudness envelope of the preview voice, one level per 50 ms. */
internal fun readPreviewVoiceLevels(file: File) =
    AudioEnvelope.extract(file, 50)
