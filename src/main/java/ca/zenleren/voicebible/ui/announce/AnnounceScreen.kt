/*
 * Renders the screen for recording spoken reference terms in the user's voice, driven entirely by
 * an `AnnounceViewModel.State`, and sends every user action out through callbacks. While
 * `state.running` is true, a full-page prompt replaces the intro, message and term list; it shows
 * the current term, the next one, and corner controls to step back, say again or advance.
 * Otherwise the screen shows an intro, per-group progress, an optional dismissible message and a
 * scrolling list of terms with play, re-record and delete actions. The waveform and the footer are
 * always shown, and the footer switches among running, saving, complete and idle layouts.
 * `state.cursor` ties the modes together: it drives the list scroll, the row highlight, the
 * step-back enablement and the start label.
 */
package ca.zenleren.voicebible.ui.announce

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ca.zenleren.voicebible.model.Announcements
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.ProgressRule
import ca.zenleren.voicebible.ui.components.RecordDot
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.components.VbIcon
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.components.Waveform
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Keeps no state of its own apart from the list scroll position, so every change must come back
 * through a new `state`; the two toggle callbacks (row play and preview) choose between starting
 * and stopping from `state.playing` and `state.previewing`.
 */
@Composable
fun AnnounceScreen(
    state: AnnounceViewModel.State,
    onBack: () -> Unit,
    onSelect: (index: Int) -> Unit,
    onStart: () -> Unit,
    onAdvance: () -> Unit,
    onAgain: () -> Unit,
    onStepBack: () -> Unit,
    onSkip: () -> Unit,
    onFinish: () -> Unit,
    onPlay: (slug: String) -> Unit,
    onStopPlayback: () -> Unit,
    onPreview: () -> Unit,
    onDismissMessage: () -> Unit,
    onRerecord: (slug: String) -> Unit,
    onDelete: (slug: String) -> Unit,
) {
    // Remembered across recompositions and handed to the `LazyColumn` below, so the cursor effect
    // can scroll the same list the user sees.
    val rowState = rememberLazyListState()

    // Keep the current term in view in the list.
    LaunchedEffect(state.cursor) {
        // Without this guard an empty list would give `lastIndex` -1, and the clamp below would
        // request item -1.
        if (state.terms.isNotEmpty()) {
            // Clamps a cursor past the end, e.g. cursor 12 with 10 terms scrolls to item 9; a new
            // cursor value restarts the effect and cancels any scroll animation still running.
            rowState.animateScrollToItem(state.cursor.coerceAtMost(state.terms.lastIndex))
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackControl(onBack = onBack)
            Spacer(Modifier.width(VbSpace.s))
            Column(modifier = Modifier.weight(1f)) {
                // The branches are checked in order, so `running` wins over `saving` and
                // `complete` if more than one is set; the fallback reads like "3 of 40".
                Kicker(
                    when {
                        state.running -> "recording"
                        state.saving -> "keeping the words"
                        state.complete -> "every word is in your voice"
                        else -> "${state.doneCount} of ${state.total}"
                    },
                )
                Text(text = "Say the reference", color = vb.ink, style = VbType.titleHeader)
            }
            if (state.running) {
                RecordDot(active = true)
                Spacer(Modifier.width(VbSpace.xxs))
                // Rounds to whole seconds with no decimals, e.g. 1499 ms shows "1s" and 1500 ms
                // shows "2s".
                Text(
                    text = "%.0fs".format(state.elapsedMs / 1000.0),
                    color = vb.goldSoft,
                    style = VbType.clock,
                )
            }
        }

        Hairline()

        // `weight(1f)` gives the page all height left over after the header, waveform and footer,
        // so the footer stays on screen in both modes.
        if (state.running) {
            SayingPage(
                state = state,
                onAdvance = onAdvance,
                onAgain = onAgain,
                onStepBack = onStepBack,
                modifier = Modifier.weight(1f),
            )
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
            ) {
                Text(
                    text = "A recording of a psalm never says which psalm it is. " +
                        "Say each of these once and the app builds the announcement " +
                        "from them — \u201cPsalms, chapter twenty-three, verses one to " +
                        "six\u201d — in your voice, at the head of everything you send.",
                    color = vb.dim,
                    style = VbType.helperItalic,
                )
                ProgressRule(state.fraction)

                Row(
                    horizontalArrangement = Arrangement.spacedBy(VbSpace.s),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Walks every group in declaration order; a group counts as done when its done
                    // count equals its total, so a group with 0/0 is drawn in the done colour.
                    Announcements.Group.entries.forEach { g ->
                        val done = state.groupDone(g) == state.groupTotal(g)
                        Text(
                            text = "${state.groupDone(g)}/${state.groupTotal(g)} ${g.label}",
                            color = if (done) vb.goldSoft else vb.dim,
                            style = VbType.metaSmall,
                        )
                    }
                }
            }

            // The row appears only while `message` is non-null, and a tap anywhere on it asks the
            // owner to clear the message.
            state.message?.let { msg ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = VbSpace.screenH)
                        .padding(bottom = VbSpace.xs)
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { onDismissMessage() })
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(text = msg, color = vb.goldSoft, style = VbType.metaSmall)
                }
            }

            Hairline()

            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = rowState,
            ) {
                // Items are keyed by slug, so the slugs in `terms` must be distinct, because a
                // lazy list rejects duplicate keys; both the current and selected flags come from
                // the cursor, so they always agree here.
                itemsIndexed(state.terms, key = { _, t -> t.slug }) { index, term ->
                    TermRow(
                        term = term,
                        recorded = state.has(term.slug),
                        isCurrent = index == state.cursor,
                        isSelected = index == state.cursor,
                        isPlaying = state.playing == term.slug,
                        onSelect = { onSelect(index) },
                        onPlay = {
                            if (state.playing == term.slug) onStopPlayback() else onPlay(term.slug)
                        },
                        onRerecord = { onRerecord(term.slug) },
                        onDelete = { onDelete(term.slug) },
                    )
                }
            }
        }

        // Stays below both modes; it reads as active only while a run is recording.
        Waveform(
            amplitudes = state.amplitudes,
            active = state.running,
            modifier = Modifier.padding(horizontal = VbSpace.screenH),
        )

        Hairline()

        // Preview works as a toggle: a tap while `previewing` stops playback instead of starting
        // another preview.
        Footer(
            state = state,
            onStart = onStart,
            onSkip = onSkip,
            onFinish = onFinish,
            onPreview = { if (state.previewing) onStopPlayback() else onPreview() },
        )
    }
}

// The current word fills the page and the next one follows in faint type;
// a tap anywhere on the page advances to the next word.

@Composable
private fun SayingPage(
    state: AnnounceViewModel.State,
    onAdvance: () -> Unit,
    onAgain: () -> Unit,
    onStepBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any tap on the page advances; a tap on a child control with its own tap detector is taken by
    // that child.
    Box(modifier = modifier.fillMaxWidth().pointerInput(Unit) {
        detectTapGestures(onTap = { onAdvance() })
    }) {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(horizontal = VbSpace.screenHWide, vertical = VbSpace.l)
                // Clears the corner controls.
                .padding(bottom = 72.dp),
        ) {
            Kicker("say")
            Spacer(Modifier.height(VbSpace.s))
            // A null term shows an empty title rather than failing.
            Text(
                text = state.term?.say.orEmpty(),
                color = vb.ink,
                style = VbType.title,
            )

            // The faint follow-on line is left out whenever `nextTerm` is null.
            state.nextTerm?.let { next ->
                Spacer(Modifier.height(VbSpace.l))
                Text(
                    text = "then \u201c${next.say}\u201d",
                    color = vb.dim,
                    maxLines = 2,
                    style = VbType.readPageNext,
                )
            }

            Spacer(Modifier.height(VbSpace.m))
            Text(
                text = "Say it, then tap the arrow — that is where this word " +
                    "ends and the next begins. Nothing stops and starts between them.",
                color = vb.dim,
                style = VbType.helperItalic,
            )
        }

        // Step back and say-again controls in the bottom-left corner.
        Row(
            modifier = Modifier.align(Alignment.BottomStart)
                .padding(start = VbSpace.m, bottom = VbSpace.s),
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Step back is enabled only past the first term (cursor > 0), while say-again is
            // always enabled.
            Ring(VbIcons.REWIND, enabled = state.cursor > 0, onTap = onStepBack)
            Ring(
                VbIcons.BACK,
                enabled = true,
                onTap = onAgain,
            )
        }

        // On the last term the arrow becomes a check mark, but the tap still calls `onAdvance`;
        // the view model decides what advancing past the last term means.
        AdvanceRing(
            modifier = Modifier.align(Alignment.BottomEnd)
                .padding(end = VbSpace.m, bottom = VbSpace.s),
            done = state.isLast,
            onTap = onAdvance,
        )
    }
}

/**
 * `pointerInput` is keyed on `enabled`, so flipping it restarts the gesture block; when disabled,
 * no tap detector is installed at all and only the colours change.
 */
@Composable
private fun Ring(icon: VbIcons, enabled: Boolean, onTap: () -> Unit) {
    Box(
        modifier = Modifier.size(40.dp)
            .border(VbSize.hairline, if (enabled) vb.line else vb.faint, VbRadius.round)
            .background(vb.pg, VbRadius.round)
            .pointerInput(enabled) { if (enabled) detectTapGestures(onTap = { onTap() }) },
        contentAlignment = Alignment.Center,
    ) {
        VbIcon(icon, color = if (enabled) vb.dim else vb.faint, size = 18.dp)
    }
}

/**
 * Larger than `Ring` (56 dp against 40 dp) with a gold border, and it has no disabled state.
 */
@Composable
private fun AdvanceRing(modifier: Modifier = Modifier, done: Boolean, onTap: () -> Unit) {
    Box(
        modifier = modifier
            .size(56.dp)
            .border(1.5.dp, vb.gold, VbRadius.round)
            .background(vb.pg, VbRadius.round)
            .pointerInput(Unit) { detectTapGestures(onTap = { onTap() }) },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (done) "\u2713" else "\u2192",
            color = vb.goldSoft,
            style = VbType.titleHeader,
        )
    }
}

/**
 * `isCurrent` sets the dot and the label colour, while `isSelected` sets the row background and
 * the label style; the caller passes the same value for both.
 */
@Composable
private fun TermRow(
    term: Announcements.Term,
    recorded: Boolean,
    isCurrent: Boolean,
    isSelected: Boolean,
    isPlaying: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit,
    onRerecord: () -> Unit,
    onDelete: () -> Unit,
) {
    // The tap detector is keyed on the slug, so a row reused for a different term restarts its
    // gesture block.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) vb.panel else vb.pg)
            .pointerInput(term.slug) { detectTapGestures(onTap = { onSelect() }) }
            .padding(horizontal = VbSpace.screenH, vertical = VbSpace.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marker dot, filled in gold for the current term.
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(if (isCurrent) vb.gold else vb.pg, VbRadius.round)
                .border(VbSize.hairline, if (isCurrent) vb.gold else vb.faint, VbRadius.round),
        )
        Spacer(Modifier.width(VbSpace.s))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = term.label,
                color = if (isCurrent || isSelected) vb.ink else vb.dim,
                style = if (isSelected) VbType.rowValue else VbType.body,
            )
            // The quoted second line appears only when the spoken form differs from the written
            // label.
            if (term.say != term.label) {
                // What is being said, where it differs from how the word is
                // written.
                Text(text = "\u201c${term.say}\u201d", color = vb.dim, style = VbType.metaSmall)
            }
        }

        // The list shows only between sittings, when a recorded word can be heard, said again or
        // deleted.
        if (recorded) {
            // Actions exist only for recorded terms, and the first one reads "stop" while this
            // term is playing, otherwise "hear".
            val actions = listOf(
                (if (isPlaying) "stop" else "hear") to onPlay,
                "again" to onRerecord,
                "delete" to onDelete,
            )
            // Keying each detector on both slug and label restarts it when "hear" flips to "stop",
            // so the tap always calls the handler paired with the current label.
            actions.forEach { (label, onTap) ->
                Text(
                    text = label,
                    color = vb.goldSoft,
                    style = VbType.metaSmall,
                    modifier = Modifier
                        .pointerInput(term.slug, label) { detectTapGestures(onTap = { onTap() }) }
                        .padding(horizontal = VbSpace.xs, vertical = VbSpace.xxs),
                )
            }
        }
    }
    // Drawn after every row inside the same list item, so each term is followed by its own
    // divider.
    Hairline()
}

/**
 * `when` picks exactly one layout, in the order running, saving, complete, then idle, matching the
 * header kicker's priority.
 */
@Composable
private fun Footer(
    state: AnnounceViewModel.State,
    onStart: () -> Unit,
    onSkip: () -> Unit,
    onFinish: () -> Unit,
    onPreview: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VbSpace.screenH)
            .padding(top = VbSpace.s, bottom = VbSpace.m),
        verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
    ) {
        when {
            // While a run is going, the only exits are skipping the current term or finishing;
            // `marked` counts the terms said in this run.
            state.running -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(VbSpace.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        label = "skip this one",
                        onClick = onSkip,
                        modifier = Modifier.weight(1f),
                    )
                    PrimaryButton(
                        label = "done for now",
                        onClick = onFinish,
                        modifier = Modifier.weight(1f),
                    )
                }
                Text(
                    text = "${state.marked} said in this run \u00b7 nothing is kept " +
                        "until you stop",
                    color = vb.dim,
                    style = VbType.metaSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // While saving, the footer offers no buttons, and the preview controls below are
            // hidden as well.
            state.saving -> {
                Text(
                    text = "cutting the run into words\u2026",
                    color = vb.goldSoft,
                    style = VbType.bodyItalic,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Once every term is recorded, "say some again" calls the same `onStart` used to begin
            // a first run.
            state.complete -> {
                Text(
                    text = "All of it is in your voice. Every reading you send " +
                        "from now on says where it comes from before it begins.",
                    color = vb.goldSoft,
                    style = VbType.bodyItalic,
                )
                SecondaryButton(
                    label = "say some again",
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            else -> {
                // With no current term the label falls back to a loading message; the button stays
                // disabled until the state is loaded and a term exists.
                PrimaryButton(
                    label = state.term?.let { "start at \u201c${it.say}\u201d" }
                        ?: "loading the books\u2026",
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.loaded && state.term != null,
                )
                Text(
                    text = "One recording for the whole sitting — tap a word above " +
                        "to start somewhere else.",
                    color = vb.dim,
                    style = VbType.metaSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // Preview is offered only when neither recording nor saving; its label follows
        // `previewing`, and the tap is routed through the toggle set up in `AnnounceScreen`.
        if (!state.running && !state.saving) {
            SecondaryButton(
                label = if (state.previewing) "stop" else "hear an announcement",
                onClick = onPreview,
                modifier = Modifier.fillMaxWidth(),
            )
            // The reference named here is fixed text and does not depend on the state.
            Text(
                text = "Psalms 23:1\u20136, joined from what you have said so far.",
                color = vb.dim,
                style = VbType.metaSmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(VbSpace.xxs))
    }
}
