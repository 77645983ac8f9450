/*
 * Draws the library's reading screens in Compose: a book list grouped by canon section, a chapter
 * picker for one book, and a chapter detail page with verse-level actions. Every screen reads a
 * `LibraryViewModel.State` it is given and never changes it; user choices leave only through the
 * callback parameters. The only local state is the chapter or verse selection and its mode, held
 * in `remember` blocks keyed by the book name or chapter ref, so opening another book or chapter
 * starts with nothing selected. The chapter detail page passes its `MutableState` holders into
 * `ChapterDetailItem`, which both draws the picker and writes the selection back.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import ca.zenleren.voicebible.ui.components.SectionHeader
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
    // One lazy list holds the intro block and then, for each non-empty canon section, an optional
    // testament header, a section header and one row per book.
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

        // With no coverage loaded the list is empty, every section is skipped, and only the intro
        // item is shown.
        val books = state.coverage?.books.orEmpty()
        // Holds the testament of the last section emitted, so each testament's header appears
        // once, above its first non-empty section. For example, if The Law has no books but
        // History does, the Old Testament header goes above History.
        var lastTestament = ""
        for (section in CANON_SECTIONS) {
            // Each section scans the whole book list again and keeps the list's own order inside
            // the section; a book whose index is in no range is never shown.
            val bookRefs = books.filter { it.book.index in section.range }
            // An empty section emits nothing, not even its section header.
            if (bookRefs.isEmpty()) continue
            if (section.testament != lastTestament) {
                lastTestament = section.testament
                item { TestamentHeader(section) }
            }
            item { SectionHeader(section.name) }
            // Each tap reports the book by its name, which is the key `BookChaptersScreen`
            // receives as `book`.
            items(bookRefs) { book ->
                BookRow(book, state.wpm) { onBook(book.book.name) }
            }
        }
    }
}

/** The testament's name above its first section. */
@Composable
private fun TestamentHeader(section: CanonSection) {
    Spacer(Modifier.height(VbSpace.m))
    Text(section.testament, color = vb.ink, style = VbType.titleSmall)
    Spacer(Modifier.height(VbSpace.xs))
}

/**
 * Shows one book as a tappable row: its name, a one-line progress metric and a mosaic with one
 * cell per chapter.
 */
@Composable
private fun BookRow(coverage: CoverageRepository.BookCoverage, wpm: Int, onClick: () -> Unit) {
    val book = coverage.book
    val complete = coverage.isComplete
    // The first matching case wins: complete beats chapter count, which beats "started", which
    // beats the estimated reading time. For example, 3 finished chapters out of 50 give "3 of 50
    // chapters", even if other verses are recorded too.
    val metric = when {
        complete -> "in your voice"
        coverage.chaptersComplete > 0 -> "${coverage.chaptersComplete} of ${book.chapterCount} chapters"
        coverage.versesRecorded > 0 -> "started"
        else -> Formulas.readingTimeLabel(book.words, wpm)
    }
    // The gesture detector is keyed on `onClick`, so it restarts whenever a new lambda arrives,
    // and `ReadScreen` builds a new one on each composition.
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) }
            .padding(vertical = VbSpace.s),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                book.name,
                color = if (complete) vb.goldSoft else vb.ink,
                style = VbType.rowValue,
                modifier = Modifier.weight(1f),
            )
            // The metric is gold only for the complete and chapter-count cases; "started" and the
            // reading time stay dim.
            Text(
                metric,
                color = if (complete || coverage.chaptersComplete > 0) vb.goldSoft else vb.dim,
                style = VbType.metaSmall,
            )
        }
        // A fixed 6dp gap, not a theme spacing token.
        Spacer(Modifier.height(6.dp))
        // chapter mosaic
        val states = (1..book.chapterCount).map {
            // Maps chapters 1 through `chapterCount` to 2 for complete, 1 for partial and 0 for
            // silent, the integer form `ChapterMosaic` takes. A book with zero chapters gives an
            // empty mosaic.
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
    // All three values are keyed on `book`, so opening a different book resets the mode and any
    // half-made range.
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
                // The kicker text follows the mode, so it tells the user whether the next tap
                // opens a chapter or marks a range end.
                Kicker(if (rangeMode) "choose a first and last chapter" else "choose a chapter")
                Text(book, color = vb.ink, style = VbType.titleHeader)
            }
        }

        Row(
            Modifier.padding(horizontal = VbSpace.screenH),
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            verticalAlignment = Alignment.Top,
        ) {
            // Going back to single-chapter mode clears both ends; the range chip only sets the
            // mode. In single mode taps never touch the range, so both ends are already null when
            // range mode starts.
            Chip(label = "one chapter", selected = !rangeMode, onClick = {
                rangeMode = false; rangeStart = null; rangeEnd = null
            })
            Chip(label = "chapter to chapter", selected = rangeMode, onClick = { rangeMode = true })
        }
        Spacer(Modifier.height(VbSpace.xs))
        Hairline()

        // Adaptive columns fit as many cells of at least 56dp as the width allows, and the grid
        // takes the height left between header and footer.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 56.dp),
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(VbSpace.screenH),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xxs),
            horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
        ) {
            items(state.chapters) { listing ->
                val n = listing.ref.chapter
                // With only a start chosen, the range is that one chapter. The properties are
                // delegated, so they can't be smart-cast, and each `!!` reads the value again
                // after the null check.
                val inRange = rangeStart != null && n >= rangeStart!! && n <= (rangeEnd ?: rangeStart!!)
                // Both ends are drawn as selected; chapters between them are only focused.
                val isEnd = n == rangeStart || n == rangeEnd
                ChapterCell(listing, selected = isEnd, focused = inRange, onClick = {
                    if (!rangeMode) {
                        onChapter(listing.ref)
                    } else {
                        // Local copies let the `when` branches compare plain `Int` values.
                        val s = rangeStart
                        val e = rangeEnd
                        // Range taps form a small state machine. With no start, the tap sets the
                        // start. Tapping the start again clears it. A later chapter becomes the
                        // end. An earlier one becomes the start and the old start becomes the end,
                        // so start never exceeds end: start 5 and then a tap on 3 gives 3–5. Once
                        // both ends are set, any tap begins a new range, so a tap on 7 after 3–5
                        // leaves start 7 and no end.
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

        // A local copy, so the panel below can use it as a non-null `Int` after the check.
        val s = rangeStart
        if (rangeMode && s != null) {
            // With no end chosen, the range is the start chapter alone, so both buttons send (s,
            // s).
            val e = rangeEnd ?: s
            Column(
                Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
            ) {
                Hairline()
                Text(
                    if (rangeEnd == null) "from chapter $s — now tap the last chapter"
                    else {
                        // The estimate adds up the precomputed minutes of the listed chapters from
                        // s to e inclusive; the wpm shown is taken from state and is not used in
                        // this sum.
                        val inR = state.chapters.filter { it.ref.chapter in s..e }
                        "chapters $s–$e · about ${inR.sumOf { it.minutes }} min at ${state.wpm} wpm"
                    },
                    color = vb.goldSoft,
                    style = VbType.metaSmall,
                )
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
                    // The button text drops the end while none is chosen, but the callback still
                    // gets two numbers.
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

/**
 * Draws one chapter tile. Its border, fill and caption reflect recording progress and whether the
 * tile is a range end (`selected`) or inside the range (`focused`).
 */
@Composable
private fun ChapterCell(
    listing: LibraryViewModel.ChapterListing,
    selected: Boolean = false,
    focused: Boolean = false,
    onClick: () -> Unit,
) {
    val recorded = listing.state == CoverageRepository.ChapterState.COMPLETE
    val partial = listing.state == CoverageRepository.ChapterState.PARTIAL
    // The tap detector is keyed on `Unit`, so it is never restarted. Reading through
    // `rememberUpdatedState` lets it call the newest `onClick`, whose branches depend on the
    // current range state; otherwise it would keep calling the lambda from the first composition.
    val updatedOnClick = rememberUpdatedState(onClick)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(62.dp)
            .border(
                if (selected) 2.dp else VbSize.hairline,
                when {
                    // Range ends get a thicker gold-soft border, which takes priority over the
                    // recorded border.
                    selected -> vb.goldSoft
                    recorded -> vb.gold
                    else -> vb.line
                },
                VbRadius.default,
            )
            .background(
                when {
                    // Selected, focused and recorded tiles share the same tint, so inside a range
                    // only the border tells a range end apart.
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
            // A partial chapter shows recorded verses over total verses instead of minutes; the
            // minutes caption is left out when the estimate is zero.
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
    // Counts recorded verses once; the header, the action block and the resume logic all branch on
    // this number.
    val recorded = state.verses.count { it.isRecorded }
    // Falls back to the ref's canonical form when no canon is loaded or it gives no title.
    val name = state.canon?.title(ref) ?: ref.canonical
    // verse range
    val vRangeMode = remember(ref) { mutableStateOf(false) }
    // The mode and both ends are kept as `MutableState` objects rather than delegated vars,
    // because `ChapterDetailItem` must write them. They are keyed on `ref`, so moving to another
    // chapter clears them.
    val vStart = remember(ref) { mutableStateOf<Int?>(null) }
    val vEnd = remember(ref) { mutableStateOf<Int?>(null) }

    // The reading times come from word counts over all verses and over only the unrecorded ones;
    // the second label is used for "verses left".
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
            // The arguments are positional: `silLabel` fills `remainingLabel`, `fullLabel` fills
            // `wholeLabel` and `vRangeMode` fills `selectVerses`, so changing their order here or
            // in the constructor swaps the labels or modes.
            val block = ChapterDetailItem(
                state, recorded, silLabel, fullLabel, name, vStart, vEnd, vRangeMode,
                onPlayChapter, onStopPlayback, onRead, onPlayVerses, onSend, onMemorize, onSendVerses, onReadVerses,
            )
            // `invoke` is an extension on `LazyItemScope`, so it needs both the block and the item
            // scope as receivers; `with(block)` supplies the block while the item lambda supplies
            // the scope.
            with(block) { invoke() }
        }

        // Each verse row gives its ref for playback and its verse number for reading from that
        // point.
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
    // The taps report a list index, not a verse number; the caller maps it back through the same
    // list.
    val updatedOnVerse = rememberUpdatedState(onVerse)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        listings.forEachIndexed { index, listing ->
            val n = listing.ref.verse
            val isEnd = n == selStart || n == selEnd
            // As in the chapter grid, with only a start chosen the range is that one verse.
            val inRange = selStart != null && n >= selStart && n <= (selEnd ?: selStart)
            Box(
                modifier = Modifier
                    .size(VbSize.stripCell)
                    .background(
                        when {
                            // Colour priority: range ends first, then range members and recorded
                            // verses, which share the same gold, and then a faint fill for the
                            // rest.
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
                        // Keyed on `Unit`, so it reads the callback through `rememberUpdatedState`
                        // to see the current selection. The index captured here is fixed for this
                        // composition of the cell.
                        detectTapGestures(onTap = { updatedOnVerse.value(index) })
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The text is always `OnGold` on any gold cell and dim only on the faint fill.
                Text(
                    n.toString(),
                    color = if (isEnd || inRange) VbColors.OnGold else if (listing.isRecorded) VbColors.OnGold else vb.dim,
                    style = VbType.metaSmall,
                )
            }
        }
    }
}

/**
 * Shows one verse with its number chip, text and status line. Tapping the row reads from this
 * verse; recorded verses also get a play button.
 */
@Composable
private fun VerseRow(
    listing: LibraryViewModel.VerseListing,
    onPlay: () -> Unit,
    onReadFrom: () -> Unit,
) {
    // The row's detector is keyed on `Unit`, while the play button below is keyed on `onPlay`;
    // both ways pick up new lambdas.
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
                        // A missing duration shows as 0s, and integer division drops the rest, so
                        // 2500 ms shows as "2s".
                        Text("kept · ${(listing.durationMs ?: 0) / 1000}s", color = vb.dim, style = VbType.metaSmall)
                    } else {
                        Text("silent", color = vb.dim, style = VbType.metaSmall)
                    }
                    if (listing.reflections.isNotEmpty()) {
                        Spacer(Modifier.width(VbSpace.xs))
                        // Shows the count of reflections on this verse only when there is at least
                        // one.
                        Text("¶ ${listing.reflections.size}", color = vb.goldSoft, style = VbType.metaSmall)
                    }
                }
            }
            // Only recorded verses can be played back, so the play control is left out for silent
            // ones.
            if (listing.isRecorded) {
                Spacer(Modifier.width(VbSpace.xs))
                Box(
                    modifier = Modifier
                        .size(VbSize.versePlay)
                        .border(VbSize.hairline, vb.gold, VbRadius.round)
                        .pointerInput(onPlay) {
                            // This detector sits inside the row, so a tap here triggers only
                            // playback and not read-from-here.
                            detectTapGestures(onTap = { onPlay() })
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▸", color = vb.goldSoft, style = VbType.rowValue)
                }
            }
        }
    }
    // Emitted after the row's column in the caller's item scope, so each verse item ends with its
    // own rule.
    Hairline()
}

/**
 * One canon grouping: the testament label, the section name, and an inclusive range of zero-based
 * book indexes, as the tables above use them.
 */
data class CanonSection(val testament: String, val name: String, val range: IntRange)

// ─── The verse-picker + action block ─────────────────────────────────────

private class ChapterDetailItem(
    private val state: LibraryViewModel.State,
    private val recorded: Int,
    private val remainingLabel: String,
    private val wholeLabel: String,
    private val title: String,
    private val verseStart: MutableState<Int?>,
    private val verseEnd: MutableState<Int?>,
    private val selectVerses: MutableState<Boolean>,
    private val onPlayChapter: () -> Unit,
    private val onStopPlayback: () -> Unit,
    private val onRead: (Int) -> Unit,
    private val onPlayVerses: (Int, Int) -> Unit,
    private val onSend: () -> Unit,
    private val onMemorize: () -> Unit,
    private val onSendVerses: (Int, Int) -> Unit,
    private val onReadVerses: (Int, Int) -> Unit,
) {
    /**
     * Draws the picker and action block for the chapter detail page. It writes the selection
     * through the shared `MutableState` fields, and each tap is reported through the matching
     * callback. Labels and counts come in already computed from the screen.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = VbSpace.screenH)
                .padding(top = VbSpace.s),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
            horizontalAlignment = Alignment.Start,
        ) {
            // "Choose" row — lets the user read the whole chapter or just
            // a few verses. The verse-by-verse mode shows the strip + an
            // action button that applies to the chosen range.
            Row(
                horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
                verticalAlignment = Alignment.Top,
            ) {
                // Choosing the whole chapter also clears any picked verses; "pick verses" only
                // switches the mode.
                Chip(
                    "whole chapter",
                    selected = !selectVerses.value,
                    onClick = {
                        selectVerses.value = false
                        verseStart.value = null
                        verseEnd.value = null
                    },
                )
                Chip(
                    "pick verses",
                    selected = selectVerses.value,
                    onClick = { selectVerses.value = true },
                )
            }

            // Verse strip — shown only in selectVerses mode.
            if (selectVerses.value) {
                VerseStrip(
                    state.verses,
                    selStart = verseStart.value,
                    selEnd = verseEnd.value,
                ) { index ->
                    val v = state.verses[index].ref.verse
                    // Same state machine as the chapter range: first tap sets the start, tapping
                    // the start again clears it, a later verse sets the end, an earlier one swaps
                    // into the start, and a tap with both ends set begins again.
                    val s = verseStart.value
                    val e = verseEnd.value
                    when {
                        s == null -> verseStart.value = v
                        e == null && v == s -> verseStart.value = null
                        e == null && v > s -> verseEnd.value = v
                        e == null && v < s -> { verseEnd.value = s; verseStart.value = v }
                        else -> { verseStart.value = v; verseEnd.value = null }
                    }
                }
                // The prompt follows the selection: no start, then start only, then both ends.
                val msg = when {
                    verseStart.value == null -> "Tap the first verse you want."
                    verseEnd.value == null -> "Now tap the last verse."
                    else -> "Verses ${verseStart.value}–${verseEnd.value} chosen."
                }
                Text(
                    msg,
                    style = VbType.helperItalic,
                    color = vb.dim,
                )
            }

            // Action button(s) — shape depends on the pick mode.
            val rs = verseStart.value
            val re = verseEnd.value

            // In pick mode with no start chosen yet, this falls through to the whole-chapter
            // actions below the strip.
            if (selectVerses.value && rs != null) {
                // A single tapped verse counts as a one-verse range, so every callback still gets
                // a start and an end.
                val rangeEnd = re ?: rs
                val rangeVerses = state.verses
                    .filter { it.ref.verse in rs..rangeEnd }
                val words = rangeVerses.sumOf { Formulas.countWords(it.text) }
                val readTime = Formulas.readingTimeLabel(words, state.wpm)
                // Counts recorded verses only inside rs..rangeEnd; this decides whether listen and
                // send appear.
                val recCount = state.verses.count {
                    val v = it.ref.verse
                    v in rs..rangeEnd && it.isRecorded
                }
                val rangeLabel = if (rs == rangeEnd) "verse $rs"
                                 else "verses $rs–$rangeEnd"
                PrimaryButton(
                    label = "read $rangeLabel",
                    onClick = { onReadVerses(rs, rangeEnd) },
                    modifier = Modifier.fillMaxWidth(),
                    subLabel = buildString {
                        // For rs = 3 and end 7 this reads "5 verses"; the reading time is appended
                        // only when the label is not empty.
                        append("${rangeEnd - rs + 1} ${if (rs == rangeEnd) "verse" else "verses"}")
                        if (readTime.isNotEmpty()) append(" · about ")
                        if (readTime.isNotEmpty()) append(readTime)
                    },
                )

                // Listen + Send for this range — only if at least one verse
                // in the range is recorded.
                if (recCount > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One button toggles: while anything is playing it stops playback instead
                        // of starting this range.
                        SecondaryButton(
                            if (state.playing) "stop" else "listen",
                            onClick = {
                                if (state.playing) onStopPlayback()
                                else onPlayVerses(rs, rangeEnd)
                            },
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            "send",
                            onClick = { onSendVerses(rs, rangeEnd) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            } else {
                // Whole chapter mode (read whole, continue at X, play/send/memorize).
                val firstMissing = state.verses.firstOrNull { !it.isRecorded }?.ref?.verse
                // The button text comes from recording progress. Nothing recorded gives "read"
                // plus the title, a gap gives "continue at" the first unrecorded verse, and a full
                // recording gives "read it again".
                val whereKind = when {
                    recorded == 0 -> "read $title"
                    firstMissing != null -> "continue at verse $firstMissing"
                    else -> "read it again"
                }
                val wholeSubText = buildString {
                    if (recorded == 0) {
                        append("${state.verses.size} verses")
                        if (wholeLabel.isNotEmpty()) append(" · about ")
                        if (wholeLabel.isNotEmpty()) append(wholeLabel)
                    } else if (firstMissing != null) {
                        // Counts every unrecorded verse, not just those after the first gap. With
                        // ten verses where 1–4 and 7 are recorded, it says "5 verses left" while
                        // the button resumes at verse 5.
                        append("${state.verses.size - recorded} verses left")
                        if (remainingLabel.isNotEmpty()) append(" · about ")
                        if (remainingLabel.isNotEmpty()) append(remainingLabel)
                    } else {
                        append("the new reading replaces the old")
                    }
                }
                // Starts at verse 1 when nothing is recorded or every verse is, and otherwise at
                // the first unrecorded verse.
                PrimaryButton(
                    label = whereKind,
                    onClick = { onRead(if (recorded == 0) 1 else firstMissing ?: 1) },
                    modifier = Modifier.fillMaxWidth(),
                    subLabel = wholeSubText,
                )
                // Restarting from verse 1 is offered only when the chapter is partly recorded,
                // since in the other cases the main button already starts there.
                if (recorded != 0 && firstMissing != null) {
                    SecondaryButton(
                        "start again from verse 1",
                        onClick = { onRead(1) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Listen, send and memorize need at least one recorded verse in the chapter.
                if (recorded > 0) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            if (state.playing) "stop" else "listen",
                            onClick = {
                                if (state.playing) onStopPlayback()
                                else onPlayChapter()
                            },
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            "send",
                            onClick = onSend,
                            modifier = Modifier.weight(1f),
                        )
                        SecondaryButton(
                            "memorize",
                            onClick = onMemorize,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                Text(
                    "Tap a verse below to read from there · ▸ plays it back.",
                    style = VbType.helperItalic,
                    color = vb.dim,
                )
            }

            // Inline now-playing strip — shown whenever a chapter / verse-
            // range read-through is running.
            if (state.playing) {
                // The label appears whenever state reports playback, whichever button started it.
                Text(
                    state.playingLabel,
                    style = VbType.metaSmall,
                    color = vb.goldSoft,
                )
            }
            Spacer(Modifier.height(VbSpace.xs))
            Hairline()
        }
    }
}
