/*
 * Draws the chapter-complete page from one SessionViewModel.State snapshot and reports every tap
 * or hold through the callbacks it receives. It changes no session data itself. It keeps three
 * pieces of local UI state: whether the add-name field is open, the typed name, and the
 * audio/video choice. Fields of the state decide which banners show, what the hold pad says, and
 * whether the pad and send button are disabled while packaging runs. Picked recipients and the
 * format choice only reach the caller through onToggleRecipient and onSend(video).
 */
package ca.zenleren.voicebible.ui.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.HoldPad
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/**
 * The chapter-complete view: the kept banner and the send flow. Chips pick
 * recipients; a hold records the optional envelope word; audio or video is
 * chosen before sending.
 */
@Composable
fun CompleteScreen(
    state: SessionViewModel.State,
    onToggleRecipient: (String) -> Unit,
    onAddRecipient: (String) -> Unit,
    onHoldEnvelope: () -> Unit,
    onReleaseEnvelope: () -> Unit,
    onDiscardEnvelope: () -> Unit,
    onSend: (video: Boolean) -> Unit,
    onReadAgain: () -> Unit,
    onNextChapter: () -> Unit,
    onDone: () -> Unit,
) {
    val scroll = rememberScrollState()
    // These two values are remembered, so they survive recomposition. They live outside the view
    // model and are lost if this screen leaves composition.
    var adding by remember { mutableStateOf(false) }
    var newRecipient by remember { mutableStateOf("") }
    // The list follows the iteration order of state.chosen, which sets the order in the send
    // label. For example, chosen holding "first" and "second" gives "send to first & second". An
    // empty set gives plain "send".
    val chosen = state.chosen.toList()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface()
            .verticalScroll(scroll)
            .padding(horizontal = VbSpace.screenH)
            .padding(top = VbSpace.xl, bottom = VbSpace.m),
        verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("${state.title} is in your voice", style = VbType.titleChapterDone, color = vb.ink)
        Text(state.keptSummary, style = VbType.meta, color = vb.dim)
        // A null sentLabel hides the whole sent block, including the note about the inheritance.
        state.sentLabel?.let {
            Spacer(Modifier.height(VbSpace.xs))
            Text(text = it, style = VbType.bodyItalic, color = vb.goldSoft)
            Text(
                text = "The reading is kept in the inheritance. The word you added " +
                    "travels only to them.",
                style = VbType.helperItalic, color = vb.dim,
            )
        }
        // An error shares the sent label's colour and sits just below it, so both can show at
        // once.
        state.error?.let {
            Text(text = it, style = VbType.helperItalic, color = vb.goldSoft)
        }
        Spacer(Modifier.height(VbSpace.s))
        Hairline()
        Spacer(Modifier.height(VbSpace.s))

        Kicker("send this reading")
        Text(
            text = "One file: the verses in order, reflections in place, your word for " +
                "them last. It goes out through your own messages.",
            style = VbType.note, color = vb.dim,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            state.recipients.forEach { r ->
                Chip(label = r, selected = r in state.chosen, onClick = { onToggleRecipient(r) })
            }
            // Tapping again closes the field but keeps any typed text, so reopening shows it.
            Chip(label = "+ add", onClick = { adding = !adding })
        }
        if (adding) {
            OutlinedTextField(
                value = newRecipient,
                onValueChange = { newRecipient = it },
                modifier = Modifier.fillMaxWidth(),
                textStyle = VbType.rowValue.copy(color = vb.ink),
                label = { Text("name") },
                singleLine = true,
            )
            // A blank or whitespace-only name is ignored and the field stays open. Otherwise the
            // name is trimmed before it is passed on, so " x " is added as "x". The field is then
            // emptied and closed. Duplicates are not checked here.
            SecondaryButton(
                label = "add",
                onClick = {
                    if (newRecipient.isNotBlank()) {
                        onAddRecipient(newRecipient.trim())
                        newRecipient = ""
                        adding = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // In the label, holding takes priority over an existing envelope. envelopeMs / 1000 is
        // integer division, so 2900 ms shows as "2s". The pad is disabled while packaging, so a
        // word cannot be recorded mid-send.
        HoldPad(
            label = when {
                state.holdingEnvelope -> "recording — release to finish"
                state.hasEnvelope -> "a word for them · ${state.envelopeMs / 1000}s"
                else -> "hold — add a word for them"
            },
            sub = when {
                state.holdingEnvelope -> "only they will hear this"
                else -> "travels with this sending only, not into the inheritance"
            },
            accent = state.holdingEnvelope,
            enabled = !state.packaging,
            onPress = onHoldEnvelope,
            onRelease = onReleaseEnvelope,
            mark = "✉",
        )
        // Discard is offered only once an envelope exists, not while a hold is still in progress
        // unless hasEnvelope is also set.
        if (state.hasEnvelope) {
            SecondaryButton(
                label = "discard the word",
                onClick = onDiscardEnvelope,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The format choice starts as audio and is read only when send is tapped. It is never
        // written back to the view model.
        var video by remember { mutableStateOf(false) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            Chip("audio · plays anywhere", selected = !video, onClick = { video = false })
            Chip("video · words on screen", selected = video, onClick = { video = true })
        }
        PrimaryButton(
            label = when {
                // While packaging, the label names the format being built, and the button is
                // disabled so the send cannot be started twice.
                state.packaging -> if (video) "making the video…" else "packaging…"
                else -> "send" + if (chosen.isEmpty()) "" else
                    " to " + chosen.joinToString(" & ")
            },
            subLabel = if (video) "your voice, the words on screen" else "one audio file",
            onClick = { onSend(video) },
            enabled = !state.packaging,
            filled = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(VbSpace.xs))
        Hairline()
        Spacer(Modifier.height(VbSpace.xs))
        // The next-chapter button shows only when the scope has a chapter. A null scope or a null
        // chapter hides it.
        if (state.scope?.chapter != null) {
            PrimaryButton(
                label = "read the next chapter",
                onClick = onNextChapter,
                modifier = Modifier.fillMaxWidth(),
                height = VbSize.chapterDoneButton,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            // Equal weights split the row evenly between the two buttons.
            SecondaryButton("read it again", onClick = onReadAgain, modifier = Modifier.weight(1f))
            SecondaryButton("done for today", onClick = onDone, modifier = Modifier.weight(1f))
        }
    }
}
