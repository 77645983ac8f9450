package ca.zenleren.voicebible.ui.session

import ca.zenleren.voicebible.data.prefs.VbSettings
import ca.zenleren.voicebible.model.VideoStyle

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Applies saved preferences to the recorders (noise suppression), the video style and the
 * session state (pace and recipients).
 */
internal class SettingsCollector(private val viewModel: SessionViewModel) : FlowCollector<VbSettings> {
    override suspend fun emit(value: VbSettings) {
        // Both recorders get the same setting, so recordings made through either behave alike.
        viewModel.recorder.setNoiseSuppression(value.noiseSuppression)
        viewModel.envelopeRecorder.setNoiseSuppression(value.noiseSuppression)
        viewModel.videoStyle = VideoStyle.from(value.video)
        // copy keeps every other state field unchanged.
        viewModel._state.update { it.copy(wpm = value.wpm, recipients = value.recipients) }
    }
}
