/*
 * Two overlays that do no work of their own. NoticeDialog shows one message with a single button.
 * StartOverlay is a full-screen card that describes a reading and hands both of its actions back
 * to the caller. Neither keeps state, and every effect happens in the callbacks passed in.
 */
package ca.zenleren.voicebible.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * The text is shown as given, so a notice containing line breaks shows on several lines.
 */
@Composable
fun NoticeDialog(text: String, onDismiss: () -> Unit) {
    // Back press or a tap outside the dialog also calls onDismiss, so it has the same effect as
    // "ok".
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(vb.panel, VbRadius.default).padding(VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        ) {
            Text(text, color = vb.ink, style = VbType.body)
            SecondaryButton("ok", Modifier.fillMaxWidth(), onClick = { onDismiss() })
        }
    }
}

/** Full-screen overlay shown before a reading starts, with "begin" and "not now" actions. */
@Composable
fun StartOverlay(
    title: String,
    verseCount: Int,
    detail: String,
    fromVerse: Int?,
    onBegin: () -> Unit,
    onNotNow: () -> Unit,
) {
    // The page colour at 0.96 alpha covers the screen beneath with only a faint trace of it
    // showing through.
    Box(
        Modifier.fillMaxSize().background(vb.pg.copy(alpha = 0.96f)),
        contentAlignment = Alignment.Center,
    ) {
        // The padding sits on the column, so the full-width buttons stop short of the screen
        // edges.
        Column(
            Modifier.padding(VbSpace.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = vb.ink, style = VbType.title)
            Spacer(Modifier.height(VbSpace.xs))
            // With fromVerse = 5, verseCount = 1 and detail = "" this gives "from verse 5 · 1
            // verse". A null fromVerse drops the prefix, and an empty detail adds no trailing
            // separator.
            val count = buildString {
                fromVerse?.let { append("from verse $it · ") }
                // Only exactly 1 is singular: 0 reads "0 verses", and 12 with fromVerse null and
                // detail "4 min" gives "12 verses · 4 min".
                append("$verseCount ${if (verseCount == 1) "verse" else "verses"}")
                if (detail.isNotEmpty()) append(" · $detail")
            }
            Text(count, color = vb.dim, style = VbType.meta)
            Spacer(Modifier.height(VbSpace.l))
            // The subtitle promises a three-second delay, but this composable calls onBegin at
            // once and waits for nothing itself.
            PrimaryButton(
                "begin",
                Modifier.fillMaxWidth(),
                "three seconds, then read",
                onClick = { onBegin() },
            )
            Spacer(Modifier.height(VbSpace.xs))
            // onNotNow only reports the choice; removing the overlay is up to the caller.
            SecondaryButton("not now", Modifier.fillMaxWidth(), onClick = { onNotNow() })
        }
    }
}
