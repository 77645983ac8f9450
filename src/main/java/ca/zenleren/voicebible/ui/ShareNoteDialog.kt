/*
 * Asks whether to add a message before a share, then reports the choice through onSend: the typed
 * note from the primary button, or null from the secondary one. The note text is its only state.
 * It has no way to close itself, so the caller hides it in response to onSend or onDismiss.
 */
package ca.zenleren.voicebible.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * onSend gets null when the user sends without a message, otherwise the typed note. A back press
 * or outside tap only calls onDismiss and sends nothing.
 */
@Composable fun ShareNoteDialog(title: String, onSend: (String?) -> Unit, onDismiss: () -> Unit) {
    // Held only while the dialog is shown, so reopening it starts with an empty note.
    var note by remember { mutableStateOf("") }
    // Dialog's default properties send both the back press and the outside tap to
    // onDismissRequest.
    Dialog(onDismissRequest = onDismiss) {
        // The Column draws the panel background and padding itself, because Dialog gives its
        // content no surface of its own.
        Column(
            modifier = Modifier.fillMaxWidth().background(vb.panel, VbRadius.default).padding(VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        ) {
            Kicker("include a message?")
            Text(
                title,
                color = vb.ink,
                style = VbType.rowValue,
            )
            // onValueChange stores each edit unchanged, so leading and trailing spaces and line
            // breaks are kept in the note.
            OutlinedTextField(
                value = note, onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = VbType.body.copy(color = vb.ink),
                label = { Text("message") },
                minLines = 2,
            )
            Text(
                "It leads the message, ahead of the title and the app link.",
                style = VbType.helperItalic, color = vb.dim,
            )
            // Enabled only when the note has non-whitespace text, so onSend never gets a blank
            // string from here. The note is passed untrimmed, exactly as typed.
            PrimaryButton("send with message", onClick = { onSend(note) },
                enabled = note.isNotBlank(), modifier = Modifier.fillMaxWidth())
            // Sends without any message
            SecondaryButton("send", onClick = { onSend(null) }, modifier = Modifier.fillMaxWidth())
        }
    }
}
