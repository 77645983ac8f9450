/*
 * Shows the send dialog for a reading. The user picks audio or video, may edit the video design on
 * a first video, may type a note, and sends through one of two buttons. The choices live in
 * remember only while the dialog stays composed, and they reach the caller through onSend when a
 * button is pressed. The dialog never closes itself: onSend and onDismiss only report, and hiding
 * the dialog is left to the caller.
 */
package ca.zenleren.voicebible.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import ca.zenleren.voicebible.data.prefs.VideoStyleChoice
import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.components.VideoStyleEditor
import ca.zenleren.voicebible.ui.theme.vb
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType

/**
 * Sends as onSend(note or null, asVideo, design or null). Nothing is sent from here on dismiss.
 */
@Composable
fun SendDialog(
    title: String,
    choice: VideoStyleChoice,
    showDesignIntro: Boolean,
    previewVoice: FloatArray?,
    onWantPreviewVoice: () -> Unit,
    onSend: (String?, Boolean, VideoStyleChoice?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts empty each time the dialog enters composition, because it is remembered only while
    // the dialog is shown.
    var note by remember { mutableStateOf("") }
    // Audio is the default, so the design editor stays hidden until video is picked.
    var asVideo by remember { mutableStateOf(false) }
    // Seeded once from choice. Later changes to choice while the dialog is open do not reset it,
    // so the user's edits stay.
    var design by remember { mutableStateOf(choice) }
    // The Column scrolls because the design editor can make the content taller than the dialog.
    Dialog(
        onDismissRequest = onDismiss,
        content = {
            Column(Modifier.fillMaxWidth().background(vb.panel, VbRadius.default).padding(VbSpace.m)
                .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(VbSpace.s)) {
                Kicker("send this reading")
                Text(title, style = VbType.rowValue, color = vb.ink)
                // Both chips are driven by one Boolean, so exactly one is selected at any time and
                // a tap on the selected one changes nothing.
                Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                    Chip("audio · plays anywhere", selected = !asVideo, onClick = { asVideo = false })
                    Chip("video · words on screen", selected = asVideo, onClick = { asVideo = true })
                }
                // Switching back to audio hides the editor but keeps the edited design, so it
                // comes back if video is picked again.
                if (asVideo && showDesignIntro) {
                    // The intro text and editor appear together only when video is chosen and
                    // showDesignIntro is set. For example, with video picked and showDesignIntro
                    // false, the editor stays hidden and both buttons pass null for the design.
                    // With video, showDesignIntro set and the note "For you", the primary button
                    // calls onSend("For you", true, design).
                    Text(
                        "First video — choose how it should look. " +
                            "You can change this any time in Settings.",
                        style = VbType.helperItalic,
                        color = vb.dim,
                    )
                    // A null previewVoice becomes an empty array, so the editor always gets a
                    // value. Its play control calls onWantPreviewVoice, leaving it to the caller
                    // to supply a voice.
                    VideoStyleEditor(
                        choice = design, onChoice = { design = it },
                        hideCommentary = true,
                        previewVoice = previewVoice ?: FloatArray(0), onPlay = onWantPreviewVoice,
                    )
                }
                // A blank or whitespace-only note keeps "send with message" disabled. Its value is
                // passed as typed, without trimming.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = VbType.body.copy(color = vb.ink),
                    label = { Text("A message to them (optional)") },
                    minLines = 2,
                )
                Text(
                    "It leads the message, ahead of the title and the app link.",
                    style = VbType.helperItalic,
                    color = vb.dim,
                )
                // The chosen design is only passed on for a first video send.
                PrimaryButton(
                    "send with message", Modifier.fillMaxWidth(), enabled = note.isNotBlank(),
                    onClick = {
                        onSend(
                            note, asVideo,
                            if (asVideo && showDesignIntro) design else null,
                        )
                    },
                )
                // Always passes a null note, so any text typed above is dropped on this path.
                SecondaryButton(
                    "send",
                    Modifier.fillMaxWidth(),
                    onClick = {
                        onSend(null, asVideo, if (asVideo && showDesignIntro) design else null)
                    },
                )
            }
        },
    )
}
