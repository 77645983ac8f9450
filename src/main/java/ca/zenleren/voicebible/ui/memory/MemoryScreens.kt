/*
 * Draws the memorisation screens: a list of saved passages split into due and not due, and a
 * trainer that walks one passage through a ladder of stages. Both screens hold no state of their
 * own. They read MemoryPassage or MemoryViewModel.State and report each tap through the callbacks
 * they are given, so a change shows only after the caller passes new state back. In the trainer,
 * the stage and whether recordings exist choose the pane that fills the middle, and Controls
 * chooses the matching buttons below it. Pane and buttons read the same fields (revealedLine,
 * echoTotalMs, fadeRound, finished), so they stay in step.
 */
package ca.zenleren.voicebible.ui.memory

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import ca.zenleren.voicebible.data.db.MemoryGrade
import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.data.db.MemoryStage
import ca.zenleren.voicebible.data.memory.MemoryScheduler
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.ProgressRule
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

// --------------------------------------------------------------------------
// Front door — the memory list itself.
// --------------------------------------------------------------------------
@Composable
fun MemoryListScreen(
    passages: List<MemoryPassage>,
    onBack: () -> Unit,
    onOpen: (MemoryPassage) -> Unit,
    onRemove: (MemoryPassage) -> Unit,
) {
    // The clock is read once per composition, and that value goes to both filters and to every
    // row, so the grouping and each row's due text are judged against the same instant; it is read
    // again only when the screen recomposes, not as time passes.
    val now = System.currentTimeMillis()
    val due = passages.filter { it.isDue(now) }
    val later = passages.filter { !it.isDue(now) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().pageSurface(),
        contentPadding = PaddingValues(bottom = VbSpace.xl),
    ) {
        // The header is always the first item and receives the due list, even when that list is
        // empty.
        item { MemoryListHeader(onBack, due) }
        // With no passages the list shows the header and this help text only; neither group
        // heading appears, because both groups are empty too.
        if (passages.isEmpty()) item {
            Column(
                modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
                verticalArrangement = Arrangement.spacedBy(VbSpace.s),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Nothing here yet.", style = VbType.body, color = vb.ink)
                Text(
                    "Long-press any verse while you read and tap \u201cLearn this by heart\u201d, or start from a verse in the voice/memory row. " +
                        "You learn it by saying it, not by scanning it — each rung asks more of your own voice.",
                    style = VbType.body, color = vb.dim,
                )
            }
        }
        // A group heading is added only when its group has rows, and due passages come first so
        // they sit above the rest.
        if (due.isNotEmpty()) {
            item { Kicker("NEXT TO PRACTISE", modifier = Modifier.padding(start = VbSpace.screenH, end = VbSpace.screenH, top = VbSpace.xs, bottom = VbSpace.xs)) }
            items(due) { MemoryRow(it, now, onOpen, onRemove) }
        }
        if (later.isNotEmpty()) {
            item { Kicker("COMING UP", modifier = Modifier.padding(start = VbSpace.screenH, end = VbSpace.screenH, top = VbSpace.s, bottom = VbSpace.xs)) }
            items(later) { MemoryRow(it, now, onOpen, onRemove) }
        }
    }
}

/**
 * Shows one passage as a list row whose meta line joins the stage label and the scheduler's due
 * text with a middle dot, with a small "forget" link beneath. Due is checked again with the shared
 * now and sets both the PRACTISE tag and the highlight; a row that is not due gets an empty
 * trailing text.
 */
@Composable
private fun MemoryRow(
    p: MemoryPassage,
    now: Long,
    onOpen: (MemoryPassage) -> Unit,
    onRemove: (MemoryPassage) -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = VbSpace.screenH)) {
        ListRow(
            title = p.label,
            meta = MemoryStage.of(p.stage).label + " · " + MemoryScheduler.dueLabel(p, now),
            trailing = if (p.isDue(now)) "PRACTISE" else "",
            highlighted = p.isDue(now),
            onClick = { onOpen(p) },
        )
        // Tapping "forget" calls onRemove at once, with no confirmation step here. Keying
        // pointerInput on the passage restarts the tap detector when this row is shown for a
        // different passage, so the handler holds the current one.
        Text(
            "forget",
            modifier = Modifier.pointerInput(p) { detectTapGestures { onRemove(p) } },
            style = VbType.metaSmall, color = vb.dim,
        )
    }
}

// --------------------------------------------------------------------------
// The trainer — one stage at a time, always this passage, always your voice.
// --------------------------------------------------------------------------
@Composable
fun MemoryTrainerScreen(
    state: MemoryViewModel.State,
    onBack: () -> Unit,
    onStage: (MemoryStage) -> Unit,
    onPlayAll: () -> Unit,
    onPlayLine: () -> Unit,
    onEcho: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onReveal: () -> Unit,
    onNextFadeRound: () -> Unit,
    onPeek: (line: Int, word: Int) -> Unit,
    onGrade: (MemoryGrade) -> Unit,
    onRecord: () -> Unit,
) {
    // Header, ladder, instruction, middle pane and controls stack from top to bottom. Only the
    // middle Box takes weight, so it absorbs the spare height and keeps the controls at the
    // bottom.
    Column(modifier = Modifier.fillMaxSize().pageSurface()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackControl(onBack)
            Spacer(Modifier.width(VbSpace.s))
            Column(Modifier.weight(1f)) {
                Kicker(state.stage.label)
                // When there is no passage the title is blank instead of failing.
                Text(state.passage?.label ?: "", style = VbType.headerRef, color = vb.ink)
            }
        }
        Hairline()

        // The ladder — show where you are.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per LADDER stage, in ladder order, labelled with the stage label up to its
            // first space (a label with no space is used whole). Without recordings only the TRACE
            // chip is enabled; tapping a chip only reports the stage through onStage.
            MemoryStage.LADDER.forEach { stage ->
                Chip(
                    label = stage.label.substringBefore(' '),
                    selected = state.stage == stage,
                    enabled = state.hasRecordings || stage == MemoryStage.TRACE,
                ) { onStage(stage) }
            }
        }

        Text(
            state.stage.instruction,
            modifier = Modifier.padding(horizontal = VbSpace.screenH),
            style = VbType.helperItalic, color = vb.dim,
        )

        Box(modifier = Modifier.weight(1f)) {
            // RecordFirst shows whenever the stage is RECORD or no recordings exist. For example,
            // TRACE with no recordings still shows RecordFirst. Otherwise the when picks the rung,
            // and its else branch sends BLIND and any unlisted stage to BlindRung.
            if (state.hasRecordings || state.stage == MemoryStage.RECORD) {
                if (state.stage == MemoryStage.RECORD || !state.hasRecordings) {
                    RecordFirst(state, onRecord)
                } else {
                    when (state.stage) {
                        MemoryStage.HEAR -> HearRung(state)
                        MemoryStage.ECHO -> EchoRung(state)
                        MemoryStage.TRACE -> TraceRung(state, onPeek)
                        MemoryStage.RECALL -> RecallRung(state)
                        else -> BlindRung(state)
                    }
                }
            } else {
                RecordFirst(state, onRecord)
            }
        }

        Hairline()
        // Controls reads the same state as the pane above, so its buttons follow the visible rung;
        // onStage, onPeek and onRecord are not passed because the ladder, the TRACE pane and
        // RecordFirst handle those.
        Controls(
            state = state,
            onPlayAll = onPlayAll,
            onPlayLine = onPlayLine,
            onEcho = onEcho,
            onNext = onNext,
            onPrevious = onPrevious,
            onReveal = onReveal,
            onNextFadeRound = onNextFadeRound,
            onGrade = onGrade,
        )
    }
}

/**
 * Prompt that takes the place of any rung until a recording exists. Its button is always enabled,
 * shows the passage label as its sub-label, and only forwards to onRecord.
 */
@Composable
private fun RecordFirst(state: MemoryViewModel.State, onRecord: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(VbSpace.screenH),
        verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("This one is not in your voice yet.", style = VbType.titleSmall, color = vb.ink)
        Text(
            "Learning it starts by reading it aloud once. After that, every rung of the practice uses your own recording — " +
                "which is the whole point.",
            style = VbType.body, color = vb.dim,
        )
        PrimaryButton(
            "read it aloud", Modifier.fillMaxWidth(),
            subLabel = state.passage?.label ?: "",
            enabled = true,
        ) { onRecord() }
    }
}

// HEAR — read the whole passage and hear yourself say it.
@Composable
private fun HearRung(state: MemoryViewModel.State) {
    // The whole passage is shown at once, so the column scrolls; padding is applied after
    // verticalScroll so it scrolls with the text.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(VbSpace.screenH),
        verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        horizontalAlignment = Alignment.Start,
    ) {
        state.lines.forEach { line ->
            val text = buildAnnotatedString {
                withStyle(SpanStyle(color = vb.gold)) {
                    // The verse number from line.ref.verse is drawn in gold with a trailing space,
                    // and the verse text follows in ink; verse 3, for example, begins with a gold
                    // "3 ".
                    append(line.ref.verse.toString() + " ")
                }
                append(line.text)
            }
            Text(text, style = VbType.readPageNext, color = vb.ink)
        }
    }
}

// ECHO — one verse at a time: listen, then say it.
@Composable
private fun EchoRung(state: MemoryViewModel.State) {
    // state.line is the single verse being echoed; a null line shows empty text.
    val line = state.line
    Column(
        Modifier.fillMaxSize().padding(VbSpace.screenH),
        verticalArrangement = Arrangement.spacedBy(VbSpace.m),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(state.progressLabel, style = VbType.metaSmall, color = vb.dim)
        Text(line?.text ?: "", style = VbType.readPage, color = vb.ink)
        // A nonzero echoTotalMs marks an echo under way. It shows "now you" and a progress rule
        // filled to echoFraction, and Controls disables the echo button on the same condition. At
        // zero, both are hidden.
        if (state.echoTotalMs > 0L) {
            Spacer(Modifier.height(VbSpace.s))
            Text("now you", style = VbType.kicker, color = vb.gold)
            Spacer(Modifier.height(VbSpace.xs))
            ProgressRule(state.echoFraction)
        }
    }
}

// TRACE — words fade round by round. Tapping a masked word brings it back.
@Composable
private fun TraceRung(
    state: MemoryViewModel.State,
    onPeek: (line: Int, word: Int) -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(VbSpace.screenH),
        verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        horizontalAlignment = Alignment.Start,
    ) {
        // Caption by round: 0 gives a quarter, 1 gives half, and any other value, including
        // anything above 2, gives "almost all".
        Text(
            when (state.fadeRound) {
                0 -> "a quarter of the words are gone"
                1 -> "half are gone"
                else -> "almost all of them"
            },
            style = VbType.metaSmall, color = vb.dim,
        )
        state.lines.forEachIndexed { lineIndex, line ->
            val words = line.text.split(' ')
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A word is masked when isHidden picks it for this round and its "line:word" key,
                // such as "2:5" for the sixth word of the third line, is not in revealed. A peeked
                // word therefore stays visible in later rounds for as long as its key stays in
                // revealed.
                words.forEachIndexed { wordIndex, word ->
                    val hidden = MemoryViewModel.isHidden(lineIndex, wordIndex, word, state.fadeRound) &&
                        "$lineIndex:$wordIndex" !in state.revealed
                    // Only masked words get a tap handler. onPeek just reports the indices, and
                    // the word reappears once the caller adds its key to revealed.
                    Text(
                        text = if (hidden) MemoryViewModel.mask(word) else word,
                        style = VbType.readPageNext,
                        color = if (hidden) vb.dim else vb.ink,
                        modifier = if (hidden) Modifier.pointerInput(Unit) {
                            detectTapGestures { onPeek(lineIndex, wordIndex) }
                        } else Modifier,
                    )
                }
            }
        }
        Text("tap any faded word to bring it back", style = VbType.helperItalic, color = vb.dim)
    }
}

// RECALL — the opening words are given; say the rest, then reveal.
@Composable
private fun RecallRung(state: MemoryViewModel.State) {
    val line = state.line
    val words = line?.text?.split(' ') ?: emptyList()
    // given comes from openingWords with the word count. take clamps to the list size, so a count
    // past the end shows the whole line, and a missing line gives an empty list.
    val given = MemoryViewModel.openingWords(words.size)
    Column(
        Modifier.fillMaxSize().padding(VbSpace.screenH),
        verticalArrangement = Arrangement.spacedBy(VbSpace.m),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(state.progressLabel, style = VbType.metaSmall, color = vb.dim)
        // revealedLine switches between the full verse and its opening words followed by an
        // ellipsis.
        if (state.revealedLine) {
            Text(line?.text ?: "", style = VbType.readPage, color = vb.ink)
        } else {
            Text(
                words.take(given).joinToString(" ") + " …",
                style = VbType.readPage, color = vb.ink,
            )
            Text("say the rest, then reveal", style = VbType.helperItalic, color = vb.dim)
        }
    }
}

// BLIND — the reference is shown, the text is not.
@Composable
private fun BlindRung(state: MemoryViewModel.State) {
    Column(
        Modifier.fillMaxSize().padding(VbSpace.screenH),
        verticalArrangement = Arrangement.spacedBy(VbSpace.m),
        horizontalAlignment = Alignment.Start,
    ) {
        // Once revealed, BLIND shows every line of the passage without verse numbers, not only the
        // current one; before that it shows only the passage label.
        if (state.revealedLine) {
            Column(verticalArrangement = Arrangement.spacedBy(VbSpace.s), horizontalAlignment = Alignment.Start) {
                state.lines.forEach { Text(it.text, style = VbType.readPageNext, color = vb.ink) }
            }
        } else {
            Spacer(Modifier.height(VbSpace.xl))
            Text(state.passage?.label ?: "", style = VbType.title, color = vb.ink)
            Text("say it from the heart, then reveal and hear yourself", style = VbType.bodyItalic, color = vb.dim)
        }
    }
}

/**
 * Chooses the buttons for the current stage, or the grading row once the session is finished.
 */
@Composable
private fun Controls(
    state: MemoryViewModel.State,
    onPlayAll: () -> Unit,
    onPlayLine: () -> Unit,
    onEcho: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onReveal: () -> Unit,
    onNextFadeRound: () -> Unit,
    onGrade: (MemoryGrade) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH).padding(top = VbSpace.s, bottom = VbSpace.m),
        verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
        horizontalAlignment = Alignment.Start,
    ) {
        // finished overrides the stage. It shows one equal-width button per MemoryGrade entry in
        // declaration order, and return@Column ends the column's content so no stage buttons are
        // drawn below.
        if (state.finished) {
            Text("How did that go?", style = VbType.rowValue, color = vb.ink)
            Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs), verticalAlignment = Alignment.Top) {
                MemoryGrade.entries.forEach { grade ->
                    SecondaryButton(grade.label, Modifier.weight(1f)) { onGrade(grade) }
                }
            }
            return@Column
        }
        when (state.stage) {
            MemoryStage.RECORD -> Unit // the record pane carries its own button
            MemoryStage.HEAR -> {
                // The label changes to "playing…" while state.playing is set; each press still
                // forwards to onPlayAll.
                PrimaryButton(
                    if (state.playing) "playing…" else "hear it",
                    Modifier.fillMaxWidth(),
                    subLabel = "in your own voice",
                    height = VbSize.chapterDoneButton,
                ) { onPlayAll() }
                // Calls onReveal first and then onNext, in that order.
                SecondaryButton("i have heard it", Modifier.fillMaxWidth()) { onReveal(); onNext() }
            }
            MemoryStage.ECHO -> {
                // Enabled only while echoTotalMs is zero, so a second echo can't start while one
                // is running; during that time the label reads "your turn…".
                PrimaryButton(
                    if (state.echoTotalMs > 0L) "your turn…" else "play, then echo",
                    Modifier.fillMaxWidth(),
                    subLabel = state.progressLabel,
                    enabled = state.echoTotalMs == 0L,
                    height = VbSize.chapterDoneButton,
                ) { onEcho() }
                Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs), verticalAlignment = Alignment.Top) {
                    SecondaryButton("back", Modifier.weight(1f)) { onPrevious() }
                    // On the last verse the label becomes "done", but the same onNext is called
                    // either way.
                    SecondaryButton(if (!state.isLast) "next verse" else "done", Modifier.weight(1f)) { onNext() }
                }
            }
            MemoryStage.TRACE -> {
                // Rounds 0 and 1 read "fade more", and round 2 or later reads "done". The
                // sub-label counts from one, so fadeRound 1 shows "round 2", and every press calls
                // onNextFadeRound.
                PrimaryButton(
                    if (state.fadeRound < 2) "fade more" else "done",
                    Modifier.fillMaxWidth(),
                    subLabel = "round ${state.fadeRound + 1}",
                    height = VbSize.chapterDoneButton,
                ) { onNextFadeRound() }
            }
            MemoryStage.RECALL -> {
                // RECALL takes two steps per verse. First comes a single reveal button; after
                // that, "hear it" plays just this verse through onPlayLine and the second button
                // moves on through onNext.
                if (state.revealedLine) {
                    Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs), verticalAlignment = Alignment.Top) {
                        SecondaryButton("hear it", Modifier.weight(1f)) { onPlayLine() }
                        PrimaryButton(
                            if (!state.isLast) "next" else "done",
                            Modifier.weight(1f),
                            height = VbSize.secondaryButton,
                        ) { onNext() }
                    }
                } else {
                    PrimaryButton(
                        "reveal", Modifier.fillMaxWidth(),
                        subLabel = state.progressLabel,
                        height = VbSize.chapterDoneButton,
                    ) { onReveal() }
                }
            }
            MemoryStage.BLIND -> {
                if (state.revealedLine) {
                    Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs), verticalAlignment = Alignment.Top) {
                        // Here "hear it" plays the whole passage through onPlayAll, which matches
                        // the reveal showing every line, and "done" forwards to onNextFadeRound.
                        SecondaryButton("hear it", Modifier.weight(1f)) { onPlayAll() }
                        PrimaryButton("done", Modifier.weight(1f), height = VbSize.secondaryButton) { onNextFadeRound() }
                    }
                } else {
                    PrimaryButton(
                        "reveal", Modifier.fillMaxWidth(),
                        subLabel = "then check yourself",
                        height = VbSize.chapterDoneButton,
                    ) { onReveal() }
                }
            }
        }
    }
}
