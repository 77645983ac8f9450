/*
 * Draws a reading session from one SessionViewModel.State value and sends every user action out
 * through callbacks, with no session logic of its own. SessionScreen stacks a header, the
 * scrolling verse page with its corner rings, an optional restart dialog and post-take choice, a
 * progress bar, the waveform and the bottom controls, and each private composable reads the same
 * state. The only local state is the restart dialog flag and the measured width of the progress
 * track. Which taps are live is worked out again from state.phase and state.countIn on each
 * recomposition.
 */
package ca.zenleren.voicebible.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.HoldPad
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.RecordDot
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.components.VbIcon
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.components.Waveform
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/** The reading screen: the current verse, its controls and the session's progress.
 *  Tapping the text while recording advances one verse. */
@Composable
fun SessionScreen(
    state: SessionViewModel.State,
    onAdvance: () -> Unit,
    onSkipCountIn: () -> Unit,
    onHoldReflection: () -> Unit,
    onReleaseReflection: () -> Unit,
    onReadVerseAgain: () -> Unit,
    onRestartVerse: () -> Unit,
    onRestartChapter: () -> Unit,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
    onBack: () -> Unit,
) {
    // recording and inCountIn go by phase, but countingIn goes by the countIn number alone, and
    // the advance ring uses it for both its enabled state and its choice of action. Example:
    // countIn 3 enables the ring showing 3, and a tap calls onSkipCountIn; with countIn 0 and
    // phase RECORDING, a tap calls onAdvance instead.
    val recording = state.phase == SessionViewModel.Phase.RECORDING
    val countingIn = state.countIn > 0
    val inCountIn = state.phase == SessionViewModel.Phase.COUNT_IN
    /** The rewind and restart buttons are only live while a reading is under way. */
    val mutable = inCountIn || recording ||
        state.phase == SessionViewModel.Phase.PAUSED ||
        state.phase == SessionViewModel.Phase.CHOICE
    // Whether the chapter-restart dialog is open. It is held with remember, so it lasts across
    // recompositions but resets if the screen leaves the composition; only the rewind ring sets
    // it, and both dialog outcomes clear it.
    var confirmRestart by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .pageSurface(),
    ) {
        Header(state, onBack)
        Hairline()

        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                // The whole reading page advances the verse while recording.
                .pointerInput(state.phase) {
                    // The key is state.phase, so the detector is torn down and rebuilt on each
                    // phase change. The block checks recording at that moment and installs no
                    // detector in any other phase, which leaves the page inert then.
                    if (recording) detectTapGestures(onTap = { onAdvance() })
                },
        ) {
            // The page scrolls inside the weighted box, so a long verse can be read in full while
            // the corner rings stay fixed over its bottom edge.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = VbSpace.screenHWide, vertical = VbSpace.l)
                    // the gutter buttons own this corner; keep text clear of them
                    .padding(bottom = 72.dp),
            ) {
                Text(
                    text = "verse ${state.ref.verse}",
                    color = vb.gold,
                    style = VbType.readVerseNumber,
                )
                Spacer(Modifier.height(VbSpace.s))
                // One annotated string: the verse, two spaces, then a dot in the pause-mark
                // colour, so the mark shares the page style but not its colour.
                Text(
                    text = buildAnnotatedString {
                        append(state.text)
                        append("  ")
                        withStyle(SpanStyle(color = VbColors.PauseMark)) { append("●") }
                    },
                    color = vb.ink,
                    style = VbType.readPage,
                )

                // The next verse, faint and cut to three lines.
                state.nextText?.let { next ->
                    Spacer(Modifier.height(VbSpace.l))
                    Text(
                        text = next,
                        color = vb.dim,
                        style = VbType.readPageNext,
                        maxLines = 3,
                    )
                }
            }

            /** Two unlabeled buttons: left asks to restart the chapter,
             *  right restarts the current verse. */
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = VbSpace.m, bottom = VbSpace.s),
                horizontalArrangement = Arrangement.spacedBy(VbSpace.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Rewind does not restart at once: it only opens the confirm dialog, and only the
                // dialog's confirm calls onRestartChapter. The back ring calls onRestartVerse
                // directly, with no confirmation.
                BackRing(VbIcons.REWIND, enabled = mutable) { confirmRestart = true }
                BackRing(VbIcons.BACK, enabled = mutable, onTap = onRestartVerse)
            }
            // Tap to advance the verse; during the count-in the same button
            // shows the countdown and skips it.
            AdvanceRing(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = VbSpace.m, bottom = VbSpace.s),
                count = state.countIn,
                isLast = state.isLastVerse,
                enabled = recording || countingIn,
                onTap = { if (countingIn) onSkipCountIn() else onAdvance() },
            )
        }

        // The dialog is composed only while the flag is set. Confirming clears the flag before
        // calling onRestartChapter; dismissing clears it and nothing else.
        if (confirmRestart) {
            ConfirmRestart(
                title = state.title,
                onConfirm = { confirmRestart = false; onRestartChapter() },
                onDismiss = { confirmRestart = false },
            )
        }

        // The choice after a take: keep it and go on, or read the verse again.
        if (state.phase == SessionViewModel.Phase.CHOICE) {
            // Keeping the take reuses onAdvance, the same callback as the page tap and the advance
            // ring.
            Fork(state, onKeep = onAdvance, onReadAgain = onReadVerseAgain)
        }

        // Everything from here down sits below the page box, which takes the leftover height
        // through its weight, so these rows stay in view while the page scrolls.
        VerseProgress(state)

        // Live while recording or while a reflection is being held.
        Waveform(
            amplitudes = state.amplitudes,
            active = recording || state.holdingReflection,
            modifier = Modifier.padding(horizontal = VbSpace.screenH),
        )

        Hairline()
        Controls(state, onHoldReflection, onReleaseReflection, onPauseResume, onStop)
    }
}

/**
 * The header row: back control, a status kicker over the reference, then the record dot and the
 * session clock. The kicker text comes from a when expression over every Phase value, so a new
 * phase needs a label here. The kicker turns gold only while recording, but the dot also lights
 * while a reflection is held.
 */
@Composable
private fun Header(state: SessionViewModel.State, onBack: () -> Unit) {
    val recording = state.phase == SessionViewModel.Phase.RECORDING
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackControl(onBack = onBack)
        Spacer(Modifier.width(VbSpace.s))
        Column(Modifier.weight(1f)) {
            Kicker(
                when (state.phase) {
                    SessionViewModel.Phase.COUNT_IN -> "get ready"
                    SessionViewModel.Phase.RECORDING -> "recording"
                    SessionViewModel.Phase.PAUSED -> "paused"
                    // CHOICE has two labels: the SILENCE reason gets the nothing-heard text, and
                    // any other reason reads as a kept reflection.
                    SessionViewModel.Phase.CHOICE ->
                        if (state.choiceReason == SessionViewModel.ChoiceReason.SILENCE) "paused — nothing heard" else "reflection kept"
                    SessionViewModel.Phase.SAVING -> "keeping your voice"
                    SessionViewModel.Phase.COMPLETE -> "complete"
                    SessionViewModel.Phase.IDLE -> "ready"
                },
                color = if (recording) vb.gold else vb.dim,
            )
            Text(
                "${state.title} · verse ${state.ref.verse}",
                color = vb.ink,
                style = VbType.headerRef,
            )
        }
        RecordDot(recording || state.holdingReflection)
        Spacer(Modifier.width(VbSpace.xxs))
        // The session clock, as minutes:seconds.
        val mm = state.elapsedMs / 60_000
        // Integer division: elapsedMs 125_000 gives mm 2 and ss 5, shown as 2:05. Minutes are not
        // folded into hours, so 3_725_000 shows 62:05.
        val ss = (state.elapsedMs / 1_000) % 60
        Text(
            "%d:%02d".format(mm, ss),
            modifier = Modifier.width(VbSize.clockW),
            color = vb.ink,
            style = VbType.clock,
            textAlign = TextAlign.End,
        )
    }
}

/** The advance button: shows the count-in digit while counting in, a checkmark
 *  on the last verse and an arrow otherwise. Taps only register while enabled. */
@Composable
private fun AdvanceRing(
    modifier: Modifier = Modifier,
    count: Int,
    isLast: Boolean,
    enabled: Boolean,
    onTap: () -> Unit,
) {
    // A 56 dp ring whose border and glyph go faint while disabled. The digit takes precedence over
    // everything else: any positive count shows the number in the smaller style, even on the last
    // verse.
    Box(
        modifier
            .size(56.dp)
            .border(1.5.dp, if (enabled) vb.gold else vb.faint, VbRadius.round)
            .background(vb.pg, VbRadius.round)
            .pointerInput(enabled, onTap) {
                // Keyed on enabled and the action, so the detector restarts when either changes
                // (the count-in's skip gives way to advancing). While disabled, the block
                // installs no detector, so taps fall through without effect.
                if (enabled) detectTapGestures(onTap = { onTap() })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (count > 0) "$count" else if (isLast) "✓" else "→",
            color = if (enabled) vb.goldSoft else vb.faint,
            style = if (count > 0) VbType.titleSmall else VbType.titleHeader,
        )
    }
}

/** A round icon button in the page's corner; taps only register while enabled. */
@Composable
private fun BackRing(
    icon: VbIcons, enabled: Boolean, onTap: () -> Unit,
) {
    // A 44 dp ring. The enabled flag switches the border colour, the icon colour and whether any
    // tap detector is installed at all.
    Box(
        Modifier
            .size(44.dp)
            .border(1.5.dp, if (enabled) vb.line else vb.faint, VbRadius.round)
            .background(vb.pg, VbRadius.round)
            .pointerInput(enabled) {
                // The detector is rebuilt only when enabled changes; the back actions stay the
                // same throughout.
                if (enabled) detectTapGestures(onTap = { onTap() })
            },
        contentAlignment = Alignment.Center,
    ) {
        VbIcon(icon, color = if (enabled) vb.dim else vb.faint, size = 20.dp)
    }
}

/** Asks before restarting: everything read in this session is thrown away. */
@Composable
private fun ConfirmRestart(
    title: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog's own dismiss request, such as back or a tap outside, calls onDismiss just as
    // keep reading does, so only the start again button reaches onConfirm.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(vb.panel, VbRadius.default)
                .padding(VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        ) {
            Text("Start $title again?", color = vb.ink, style = VbType.titleSmall)
            Text(
                "Everything read since this session began is thrown away, " +
                    "and you begin again at the first verse.",
                color = vb.dim,
                style = VbType.body,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                SecondaryButton(
                    label = "keep reading",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                )
                SecondaryButton(
                    label = "start again",
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** The choice after a take: keep it and go on, or read the verse again.
 *  The likelier choice comes first. */
@Composable
private fun Fork(state: SessionViewModel.State, onKeep: () -> Unit, onReadAgain: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = VbSpace.screenH)
            .padding(bottom = VbSpace.xs),
        verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
    ) {
        // Says whether the take looked like a whole verse or only part of one.
        Text(
            if (state.takeLooksComplete) "That looked like a finished verse."
            else "That looked like part of a verse.",
            color = vb.goldSoft,
            style = VbType.bodyItalic,
        )
        // The button order flips with takeLooksComplete: true puts keep · go on on the left, false
        // puts read again there. Each label keeps its own callback either way.
        Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
            if (state.takeLooksComplete) {
                SecondaryButton("keep · go on", modifier = Modifier.weight(1f), onClick = onKeep)
                SecondaryButton("read again", modifier = Modifier.weight(1f), onClick = onReadAgain)
            } else {
                SecondaryButton("read again", modifier = Modifier.weight(1f), onClick = onReadAgain)
                SecondaryButton("keep · go on", modifier = Modifier.weight(1f), onClick = onKeep)
            }
        }
    }
}

@Composable
private fun VerseProgress(state: SessionViewModel.State) {
    // With empty refs, total would be 0; coercing it to 1 keeps the division defined. Example: 10
    // refs and cursor 3 give frac 0.4 and the label verse 4 of 10. Cursor 9 gives 1.0, and any
    // larger cursor is clamped to 1.
    val total = state.refs.size.coerceAtLeast(1)
    // Share of the verses reached, counting the current one.
    val frac = ((state.cursor.toFloat() + 1) / total).coerceIn(0f, 1f)
    // The track width in pixels, set by onSizeChanged after layout. It starts at 0, so on the
    // first frame the needle sits at the left end until the measured width causes a recomposition.
    var width by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = VbSpace.screenH)
            .padding(top = VbSpace.m, bottom = VbSpace.xs),
    ) {
        // A slim needle over the hairline track, with the first and last
        // verse at either end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The end labels show the verse numbers of the first and last refs, or are empty when
            // refs is empty. Both are fixed at 36 dp, so the track width does not shift with the
            // digits.
            Text(
                state.refs.firstOrNull()?.let { "v${it.verse}" }.orEmpty(),
                modifier = Modifier.width(36.dp),
                color = vb.dim, style = VbType.metaSmall,
            )
            Box(
                Modifier
                    .weight(1f)
                    .height(VbSize.needleH)
                    .onSizeChanged { width = it.width },
                contentAlignment = Alignment.CenterStart,
            ) {
                // The track, and the part already travelled.
                Box(Modifier.fillMaxWidth().height(VbSize.hairline).background(vb.faint))
                // The gold fill uses fillMaxWidth(frac) directly, so unlike the needle it needs no
                // measured width.
                Box(
                    Modifier
                        .fillMaxWidth(frac)
                        .height(VbSize.hairline)
                        .background(vb.gold),
                )
                // The needle itself, at the current position.
                val offset = with(density) { (width * frac).toDp() }
                // The needle is placed by start padding of width × frac converted to dp. With a
                // 300 px track and frac 0.4, its left edge sits 120 px in.
                Box(
                    Modifier
                        .padding(start = offset)
                        .width(VbSize.needleW)
                        .height(VbSize.needleH)
                        .background(vb.gold),
                )
            }
            Text(
                state.refs.lastOrNull()?.let { "v${it.verse}" }.orEmpty(),
                modifier = Modifier.width(36.dp),
                color = vb.dim, style = VbType.metaSmall, textAlign = TextAlign.End,
            )
        }
        Spacer(Modifier.height(VbSpace.xxs))
        // The shown number is cursor + 1 over the coerced total; versesKept is taken straight from
        // state.
        Text(
            "verse ${state.cursor + 1} of $total · ${state.versesKept} kept",
            modifier = Modifier.fillMaxWidth(),
            color = vb.dim, style = VbType.metaSmall, textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun Controls(
    state: SessionViewModel.State,
    onHoldReflection: () -> Unit,
    onReleaseReflection: () -> Unit,
    onPauseResume: () -> Unit,
    onStop: () -> Unit,
) {
    // The reflection pad is enabled only by state.canReflect, not by phase. Press and release go
    // out as separate callbacks, so the view model sees both the start and the end of a hold.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = VbSpace.screenH)
            .padding(top = VbSpace.s, bottom = VbSpace.m),
        verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
    ) {
        // The reflection pad: press and hold to record a reflection.
        HoldPad(
            label = if (state.holdingReflection) "recording — release when done" else "hold for reflection",
            sub = "kept after this verse, for everyone who comes after",
            accent = state.holdingReflection,
            enabled = state.canReflect,
            onPress = onHoldReflection,
            onRelease = onReleaseReflection,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
            // One button both pauses and resumes. The label reads resume only in PAUSED and pause
            // in every other phase, and onPauseResume is called either way.
            SecondaryButton(
                label = if (state.phase == SessionViewModel.Phase.PAUSED) "resume" else "pause",
                onClick = onPauseResume,
                modifier = Modifier.weight(1f),
            )
            SecondaryButton(
                label = "stop",
                onClick = onStop,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
