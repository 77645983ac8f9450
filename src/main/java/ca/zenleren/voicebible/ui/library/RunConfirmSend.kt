package ca.zenleren.voicebible.ui.library

import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.model.VideoStyle
import kotlinx.coroutines.flow.update

internal suspend fun runConfirmSend(
    videoChoice: VideoStyleChoice?,
    model: LibraryViewModel,
    pending: LibraryViewModel.PendingSend,
    asVideo: Boolean,
    note: String,
) {
    // Remember what the reader chose on the intro, so they're not asked again.
    if (videoChoice != null) {
        model.prefs.setVideoStyle(videoChoice)
        model.prefs.setVideoIntroSeen(true)
        // The state is updated before the build so the style read below is the one just chosen.
        model._state.update {
            it.copy(videoIntroSeen = true, video = videoChoice)
        }
    }
    val passage = model.bible.passage(pending.start, pending.end)
    val result =
        model.sends.build(
            refs = passage.map { it.first },
            texts = passage.map { it.second },
            title = pending.title,
            asVideo = asVideo,
            readerName = model._state.value.readerName,
            style = VideoStyle.from(model._state.value.video),
        )
    // Packaging ends whether or not the build worked, and a null error clears any earlier one.
    model._state.update {
        it.copy(packaging = false, message = result.error)
    }
    // Nothing is shared when the build produced no file.
    result.file?.let { model.sends.share(it, result.title, note) }
}
