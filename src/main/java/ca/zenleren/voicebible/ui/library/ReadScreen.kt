package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import ca.zenleren.voicebible.data.coverage.CoverageRepository
import ca.zenleren.voicebible.model.ChapterRef
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.model.VerseRef
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.ChapterMosaic
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/** Canon groupings by book index, in reading order. */
private val CANON_SECTIONS = listOf(
    CanonSection("Old Testament", "The Law", 0..4),
    CanonSection("Old Testament", "History", 5..16),
    CanonSection("Old Testament", "Wisdom & Poetry", 17..21),
    CanonSection("Old Testament", "Major Prophets", 22..26),
    CanonSection("Old Testament", "Minor Prophets", 27..38),
    CanonSection("New Testament", "Gospels", 39..42),
    CanonSection("New Testament", "History", 43..43),
    CanonSection("New Testament", "Pauline Epistles", 44..56),
    CanonSection("New Testament", "General Epistles", 57..64),
    CanonSection("New Testament", "Apocalypse", 65..65),
)

/** Read tab: books grouped by canon section; tapping a book opens its chapters. */
@Composable
fun ReadScreen(
    state: LibraryViewModel.State,
    onBook: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().pageSurface(),
        contentPadding = PaddingValues(start = VbSpace.screenH, end = VbSpace.screenH, bottom = VbSpace.xl),
    ) {
        item {
            Kicker("the whole word belongs to you")
            Text("Read", color = vb.ink, style = VbType.title)
            Spacer(Modifier.height(VbSpace.s))
            Text(
                "Everything you have spoken, set out by canon. Open a book and choose a chapter, or read and listen to a range.",
                color = vb.dim,
                style = VbType.body,
            )
            Spacer(Modifier.height(VbSpace.s))
            Hairline()
        }

        // With no coverage, the list shows only the intro item.
        val books = state.coverage?.books.orEmpty()
        var lastTestament = ""
        // A testament header is emitted once, before the first section of that testament that has
        // books. Sections with no books are skipped entirely. The empty initial value guarantees
        // the first shown section gets a header.
        for (section in CANON_SECTIONS) {
            // Books are placed by index, so a book whose index falls outside every section range
            // never appears.
            val bookRefs = books.filter { it.book.index in section.range }
            if (bookRefs.isEmpty()) continue
            if (section.testament != lastTestament) {
                lastTestament = section.testament
                item { TestamentHeader(section) }
            }
            item { SectionHeader(section) }
            items(bookRefs) { book ->
                BookRow(book, state.wpm) { onBook(book.book.name) }
            }
        }
    }
}

@Composable
private fun BookRow(coverage: CoverageRepository.BookCoverage, wpm: Int, onClick: () -> Unit) {
    val book = coverage.book
    val complete = coverage.isComplete
    // Checked in priority order: complete, then whole chapters done, then any verse recorded. The
    // reading-time estimate appears only when nothing is recorded.
    val metric = when {
        complete -> "in your voice"
        coverage.chaptersComplete > 0 -> "${coverage.chaptersComplete} of ${book.chapterCount} chapters"
        coverage.versesRecorded > 0 -> "started"
        else -> Formulas.readingTimeLabel(book.words, wpm)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .padding(vertical = VbSpace.s),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                book.name,
                color = if (complete) vb.goldSoft else vb.ink,
                style = VbType.rowValue,
                modifier = Modifier.weight(1f),
            )
            Text(
                metric,
                color = if (complete || coverage.chaptersComplete > 0) vb.goldSoft else vb.dim,
                style = VbType.metaSmall,
            )
        }
        Spacer(Modifier.height(6.dp))
        // chapter mosaic
        val states = (1..book.chapterCount).map {
            when (coverage.state(it)) {
                CoverageRepository.ChapterState.COMPLETE -> 2
                CoverageRepository.ChapterState.PARTIAL -> 1
                CoverageRepository.ChapterState.SILENT -> 0
            }
        }
        ChapterMosaic(states)
        Spacer(Modifier.height(VbSpace.s))
        Hairline()
    }
}

/** Chapter picker for one book: pick a single chapter or a chapter range. */
@Composable
fun BookChaptersScreen(
    book: String,
    state: LibraryViewModel.State,
    onBack: () -> Unit,
    onChapter: (ChapterRef) -> Unit,
    onReadRange: (Int, Int) -> Unit,
    onListenRange: (Int, Int) -> Unit,
) {
    // Keyed on the book, so opening another book resets the mode and any half-picked range.
    var rangeMode by remember(book) { mutableStateOf(false) }
    var rangeStart by remember(book) { mutableStateOf<Int?>(null) }
    var rangeEnd by remember(book) { mutableStateOf<Int?>(null) }

    Column(Modifier.fillMaxSize().pageSurface()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackControl(onBack)
            Spacer(Modifier.width(VbSpace.s))
            Column(Modifier.weight(1f)) {
                Kicker(if (rangeMode) "choose a first and last chapter" else "choose a chapter")
                Text(book, color = vb.ink, style = VbType.titleHeader)
            }
        }

        Row(
            Modifier.padding(horizontal = VbSpace.screenH),
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalAlignment = Alignment.Top,
        ) {
            // Leaving range mode clears both ends, so range mode always starts with no selection.
            Chip(label = "one chapter", selected = !rangeMode, onClick = {
                rangeMode = false; rangeStart = null; rangeEnd = null
            })
            Chip(label = "chapter to chapter", selected = rangeMode, onClick = { rangeMode = true })
        }
        Spacer(Modifier.height(VbSpace.xs))
        Hairline()

        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 56.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(VbSpace.screenH),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            items(state.chapters) { listing ->
                val n = listing.ref.chapter
                // With only a start picked, the range is that one chapter, so a lone start
                // highlights just itself.
                val inRange = rangeStart != null && n >= rangeStart!! && n <= (rangeEnd ?: rangeStart!!)
                val isEnd = n == rangeStart || n == rangeEnd
                ChapterCell(listing, selected = isEnd, focused = inRange, onClick = {
                    if (!rangeMode) {
                        onChapter(listing.ref)
                    } else {
                        val s = rangeStart
                        val e = rangeEnd
                        // Tap rules for range mode: the first tap sets the start, tapping the
                        // start again clears it, and a later tap sets the end. A tap before the
                        // start swaps the two so the start is never after the end. Once both ends
                        // are set, any tap starts a new range at that chapter with no end.
                        when {
                            s == null -> rangeStart = n
                            e == null && n == s -> rangeStart = null
                            e == null && n > s -> rangeEnd = n
                            e == null && n < s -> { rangeEnd = s; rangeStart = n }
                            else -> { rangeStart = n; rangeEnd = null }
                        }
                    }
                })
            }
        }

        val s = rangeStart
        if (rangeMode && s != null) {
            // With only a start, both callbacks receive the start as both first and last chapter.
            val e = rangeEnd ?: s
            Column(
                Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
            ) {
                Hairline()
                Text(
                    if (rangeEnd == null) "from chapter $s — now tap the last chapter"
                    else {
                        // Sums the listed minutes of the chapters from s to e inclusive. For
                        // example, chapters 3–5 at 4, 5 and 6 min give "about 15 min".
                        val inR = state.chapters.filter { it.ref.chapter in s..e }
                        "chapters $s–$e · about ${inR.sumOf { it.minutes }} min at ${state.wpm} wpm"
                    },
                    color = vb.goldSoft,
                    style = VbType.metaSmall,
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                    PrimaryButton(
                        if (rangeEnd == null) "read from chapter $s" else "read $s–$e",
                        modifier = Modifier.weight(1f), onClick = { onReadRange(s, e) },
                    )
                    SecondaryButton(
                        if (rangeEnd == null) "listen from $s" else "listen $s–$e",
                        modifier = Modifier.weight(1f), onClick = { onListenRange(s, e) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ChapterCell(
    listing: LibraryViewModel.ChapterListing,
    selected: Boolean = false,
    focused: Boolean = false,
    onClick: () -> Unit,
) {
    val recorded = listing.state == CoverageRepository.ChapterState.COMPLETE
    val partial = listing.state == CoverageRepository.ChapterState.PARTIAL
    // pointerInput is keyed on Unit, so its gesture block is never restarted. Reading the callback
    // through updated state means a tap always calls the latest onClick rather than the one from
    // the first composition.
    val updatedOnClick = rememberUpdatedState(onClick)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .border(
                if (selected) 2.dp else VbSize.hairline,
                when {
                    selected -> vb.goldSoft
                    recorded -> vb.gold
                    else -> vb.line
                },
                VbRadius.default,
            )
            .background(
                when {
                    // A chapter in the current range takes the same tint as a recorded one. The
                    // selected border is what sets the ends apart.
                    selected || focused -> VbColors.GoldTint
                    recorded -> VbColors.GoldTint
                    partial -> VbColors.GoldWash
                    else -> Color.Transparent
                },
                VbRadius.default,
            )
            .pointerInput(Unit) { detectTapGestures(onTap = { updatedOnClick.value() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                listing.ref.chapter.toString(),
                color = if (recorded) vb.goldSoft else vb.ink,
                style = VbType.rowValue,
            )
            // Partial chapters show recorded/total verses instead of minutes. A zero minute count
            // shows no second line.
            if (partial) {
                Text("${listing.recorded}/${listing.verses}", color = vb.dim, style = VbType.metaSmall)
            } else if (listing.minutes > 0) {
                Text(
                    "${listing.minutes} min",
                    color = if (recorded) vb.goldSoft else vb.dim,
                    style = VbType.metaSmall,
                )
            }
        }
    }
}

/** Chapter detail: playback, recording, send and verse-range controls, then the verses. */
@Composable
fun ChapterDetailScreen(
    ref: ChapterRef,
    state: LibraryViewModel.State,
    onBack: () -> Unit,
    onRead: (Int) -> Unit,
    onPlayVerse: (VerseRef) -> Unit,
    onPlayChapter: () -> Unit,
    onStopPlayback: () -> Unit,
    onSend: () -> Unit,
    onMemorize: () -> Unit,
    onReadVerses: (Int, Int) -> Unit,
    onPlayVerses: (Int, Int) -> Unit,
    onSendVerses: (Int, Int) -> Unit,
) {
    val recorded = state.verses.count { it.isRecorded }
    val name = state.canon?.title(ref) ?: ref.canonical
    // verse range
    var vRangeMode by remember(ref) { mutableStateOf(false) }
    // Keyed on the chapter, so moving to another chapter drops any verse selection.
    var vStart by remember(ref) { mutableStateOf<Int?>(null) }
    var vEnd by remember(ref) { mutableStateOf<Int?>(null) }

    // fullWords counts every verse and silWords only unrecorded ones. With nothing recorded the
    // two are equal.
    val fullWords = state.verses.sumOf { Formulas.countWords(it.text) }
    val silWords = state.verses.filter { !it.isRecorded }.sumOf { Formulas.countWords(it.text) }
    val fullLabel = Formulas.readingTimeLabel(fullWords, state.wpm)
    val silLabel = Formulas.readingTimeLabel(silWords, state.wpm)

    LazyColumn(Modifier.fillMaxSize().pageSurface(), contentPadding = PaddingValues(bottom = VbSpace.xl)) {
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackControl(onBack)
                Spacer(Modifier.width(VbSpace.s))
                Column(Modifier.weight(1f)) {
                    Kicker(if (recorded == 0) "not yet recorded" else "$recorded of ${state.verses.size} recorded")
                    Text(name, color = vb.ink, style = VbType.titleHeader)
                }
            }
        }

        item {
            Row(
                Modifier.padding(horizontal = VbSpace.screenH),
                horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            ) {
                Chip("one reading", selected = !vRangeMode, onClick = { vRangeMode = false; vStart = null; vEnd = null })
                Chip("verse to verse", selected = vRangeMode, onClick = { vRangeMode = true })
            }
            Spacer(Modifier.height(VbSpace.s))

            Text("Hear", color = vb.gold, style = VbType.rowValue, modifier = Modifier.padding(horizontal = VbSpace.screenH))
            Kicker("your voice", modifier = Modifier.padding(horizontal = VbSpace.screenH))
            val vs = vStart
            // Whole-chapter playback unless range mode has a start. A lone start plays that single
            // verse.
            if (!vRangeMode || vs == null) {
                Row(
                    Modifier.padding(horizontal = VbSpace.screenH),
                    horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
                ) {
                    PrimaryButton("play", modifier = Modifier.weight(1f), onClick = onPlayChapter)
                    SecondaryButton("stop", modifier = Modifier.weight(1f), onClick = onStopPlayback)
                }
            } else {
                // With no end picked, the range is just the start verse.
                val end = vEnd ?: vs
                Row(
                    Modifier.padding(horizontal = VbSpace.screenH),
                    horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
                ) {
                    PrimaryButton(
                        if (vEnd == null) "play from $vs" else "play $vs–$end",
                        modifier = Modifier.weight(1f),
                        onClick = { onPlayVerses(vs, end) },
                    )
                    SecondaryButton("stop", modifier = Modifier.weight(1f), onClick = onStopPlayback)
                }
            }
            Spacer(Modifier.height(VbSpace.s))

            // Voice
            Hairline()
            Text("Your voice", color = vb.gold, style = VbType.rowValue, modifier = Modifier.padding(horizontal = VbSpace.screenH))
            Kicker("speak any part", modifier = Modifier.padding(horizontal = VbSpace.screenH))
            // Before any recording the whole chapter is offered; afterwards only the silent verses
            // are.
            val availWords = if (recorded == 0) fullWords else silWords
            val availTime = if (recorded == 0) fullLabel else silLabel
            val unit = if (recorded == 0) "full chapter" else "silent verses"
            // Disabled when there are no words left to speak. This covers a fully recorded chapter
            // or one with no verse text.
            PrimaryButton(
                if (recorded == 0) "begin — full chapter" else "read — $silLabel",
                modifier = Modifier.padding(horizontal = VbSpace.screenH),
                enabled = availWords > 0,
                onClick = { onRead(Speakable.startAt(state.verses)) },
            )
            Text(
                "$unit · $availTime at ${state.wpm} wpm",
                color = vb.dim,
                style = VbType.meta,
                modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = 6.dp),
            )
            Row(
                Modifier.padding(horizontal = VbSpace.screenH),
                horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            ) {
                if (!vRangeMode || vs == null) {
                    // Re-recording always starts at verse 1.
                    SecondaryButton("re-record", modifier = Modifier.weight(1f), onClick = { onRead(1) })
                } else {
                    val end = vEnd ?: vs
                    SecondaryButton("read $vs–$end", modifier = Modifier.weight(1f), onClick = { onReadVerses(vs, end) })
                }
                SecondaryButton(
                    "memorize", modifier = Modifier.weight(1f),
                    enabled = Speakable.hasRecordings(state.verses), onClick = onMemorize,
                )
            }
            Spacer(Modifier.height(VbSpace.s))

            // Send
            Hairline()
            Text("Send", color = vb.gold, style = VbType.rowValue, modifier = Modifier.padding(horizontal = VbSpace.screenH))
            Kicker("share the Word", modifier = Modifier.padding(horizontal = VbSpace.screenH))
            val sendEnd = vEnd
            // The range wording appears only once both ends are picked.
            if (!vRangeMode || vs == null || sendEnd == null) {
                Text(
                    "Select a range of verses and you can collect them into a sermon and send it with your homily and commentary — in your own voice.",
                    color = vb.dim,
                    style = VbType.body,
                    modifier = Modifier.padding(horizontal = VbSpace.screenH),
                )
            } else {
                Text(
                    "This range carries the reflections you have spoken on $vs–$sendEnd — the homily and commentary you chose to include.",
                    color = vb.dim,
                    style = VbType.body,
                    modifier = Modifier.padding(horizontal = VbSpace.screenH),
                )
            }
            Spacer(Modifier.height(VbSpace.xs))
            // Enabled only in range mode with a start. e then falls back to the non-null start, so
            // it is non-null.
            PrimaryButton(
                "send the Word",
                modifier = Modifier.padding(horizontal = VbSpace.screenH),
                enabled = vRangeMode && vStart != null,
                onClick = {
                    val s = vStart
                    val e = vEnd ?: s
                    if (vRangeMode && s != null) onSendVerses(s, e!!) else onSend()
                },
            )
            if (!vRangeMode || vStart == null) {
                Text(
                    "select verses above to send this chapter's own",
                    color = vb.dim,
                    style = VbType.meta,
                    modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(VbSpace.s))

            // Verses
            Hairline()
            Text("Verses", color = vb.gold, style = VbType.rowValue, modifier = Modifier.padding(horizontal = VbSpace.screenH))
            Kicker("tap a verse for its voice", modifier = Modifier.padding(horizontal = VbSpace.screenH))
            // Outside range mode no selection is drawn, even if start or end were left set.
            VerseStrip(
                state.verses,
                selStart = if (vRangeMode) vStart else null,
                selEnd = if (vRangeMode) vEnd else null,
            ) { index ->
                val n = state.verses[index].ref.verse
                // Outside range mode a tap plays that single verse as a one-verse range.
                if (!vRangeMode) {
                    onPlayVerses(n, n)
                } else {
                    val s = vStart
                    val e = vEnd
                    // Same tap rules as the chapter picker. The start never ends up after the end,
                    // and a tap once both are set begins a new range at that verse.
                    when {
                        s == null -> vStart = n
                        e == null && n == s -> vStart = null
                        e == null && n > s -> vEnd = n
                        e == null && n < s -> { vEnd = s; vStart = n }
                        else -> { vStart = n; vEnd = null }
                    }
                }
            }
            Spacer(Modifier.height(VbSpace.xs))
        }

        items(state.verses) { listing ->
            VerseRow(
                listing = listing,
                onPlay = { onPlayVerse(listing.ref) },
                onReadFrom = { onRead(listing.ref.verse) },
            )
        }
    }
}

/** Verse strip: one cell per verse, marked when recorded or selected. */
@Composable
private fun VerseStrip(
    listings: List<LibraryViewModel.VerseListing>,
    selStart: Int? = null,
    selEnd: Int? = null,
    onVerse: (Int) -> Unit,
) {
    // pointerInput(Unit) keeps each cell's tap handler alive across recompositions, so the
    // callback is read through updated state to reach the current onVerse.
    val updatedOnVerse = rememberUpdatedState(onVerse)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        listings.forEachIndexed { index, listing ->
            val n = listing.ref.verse
            val isEnd = n == selStart || n == selEnd
            // Mirrors the chapter grid: a lone start counts as a one-verse range.
            val inRange = selStart != null && n >= selStart && n <= (selEnd ?: selStart)
            Box(
                modifier = Modifier
                    .size(VbSize.stripCell)
                    .background(
                        when {
                            isEnd -> vb.goldSoft
                            inRange -> vb.gold
                            listing.isRecorded -> vb.gold
                            else -> vb.faint
                        },
                        VbRadius.chip,
                    )
                    .then(
                        if (inRange && !listing.isRecorded && !isEnd)
                            Modifier.border(VbSize.hairline, vb.goldSoft, VbRadius.chip)
                        else Modifier
                    )
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { updatedOnVerse.value(index) })
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    n.toString(),
                    color = if (isEnd || inRange) VbColors.OnGold else if (listing.isRecorded) VbColors.OnGold else vb.dim,
                    style = VbType.metaSmall,
                )
            }
        }
    }
}

@Composable
private fun VerseRow(
    listing: LibraryViewModel.VerseListing,
    onPlay: () -> Unit,
    onReadFrom: () -> Unit,
) {
    // The tap handler outlives recompositions because it is keyed on Unit, so onReadFrom is read
    // through updated state to stay current.
    val updatedOnReadFrom = rememberUpdatedState(onReadFrom)
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (listing.isRecorded) VbColors.GoldWash else Color.Transparent)
            .pointerInput(Unit) { detectTapGestures(onTap = { updatedOnReadFrom.value() }) }
            .padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .size(VbSize.verseChip)
                    .background(if (listing.isRecorded) vb.gold else vb.faint, VbRadius.chip),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    listing.ref.verse.toString(),
                    color = if (listing.isRecorded) VbColors.OnGold else vb.dim,
                    style = VbType.metaSmall,
                )
            }
            Spacer(Modifier.width(VbSpace.s))
            Column(Modifier.weight(1f)) {
                Text(
                    listing.text,
                    color = if (listing.isRecorded) vb.ink else vb.dim,
                    style = VbType.verseBody,
                )
                Row(Modifier.padding(top = VbSpace.xxs)) {
                    if (listing.isRecorded) {
                        // A missing duration shows as 0s. Integer division truncates, so 2 999 ms
                        // reads "2s".
                        Text("kept · ${(listing.durationMs ?: 0) / 1000}s", color = vb.dim, style = VbType.metaSmall)
                    } else {
                        Text("silent", color = vb.dim, style = VbType.metaSmall)
                    }
                    if (listing.reflections.isNotEmpty()) {
                        Spacer(Modifier.width(VbSpace.xs))
                        Text("¶ ${listing.reflections.size}", color = vb.goldSoft, style = VbType.metaSmall)
                    }
                }
            }
            if (listing.isRecorded) {
                Spacer(Modifier.width(VbSpace.xs))
                Box(
                    modifier = Modifier
                        .size(VbSize.versePlay)
                        .border(VbSize.hairline, vb.gold, VbRadius.round)
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { onPlay() })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▸", color = vb.goldSoft, style = VbType.rowValue)
                }
            }
        }
    }
    // Drawn outside the row's Column, so the separator sits outside the tap area and the recorded
    // background.
    Hairline()
}
