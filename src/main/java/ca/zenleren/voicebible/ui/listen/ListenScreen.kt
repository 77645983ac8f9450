/*
 * Builds the Listen page as one lazy list from a LibraryViewModel.State: a header, an optional
 * now-playing row, then one tappable row per book that has at least one recorded verse, or an
 * empty-state message when there are none. The screen keeps no state of its own; it recomposes
 * from the state it is given and reports taps only through its callbacks (a book's name, stop, now
 * playing). BookRow renders each book's coverage counts and colours complete books in the soft
 * gold.
 */
package ca.zenleren.voicebible.ui.listen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.data.coverage.CoverageRepository
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Listen — lists the books that have recorded verses; choosing a book hands
 * its name to [onBook].
 */
@Composable
fun ListenScreen(
    state: LibraryViewModel.State,
    onBook: (String) -> Unit,
    onStopPlayback: () -> Unit,
    onNowPlaying: () -> Unit,
) {
    // A null coverage and a list with no recorded books both end as an empty list, which is what
    // selects the empty message below; for example, books with 0, 3 and 0 recorded verses leave
    // only the second.
    val recorded = state.coverage?.books.orEmpty().filter { it.versesRecorded > 0 }
    LazyColumn(
        Modifier.fillMaxSize().pageSurface(),
        contentPadding = PaddingValues(
            start = VbSpace.screenH, top = 0.dp, end = VbSpace.screenH, bottom = VbSpace.xl,
        ),
    ) {
        item {
            Column(Modifier.padding(top = VbSpace.m, bottom = VbSpace.s)) {
                Kicker(state.voiceLabel)
                Spacer(Modifier.height(VbSpace.xs))
                Text("Listen", color = vb.ink, style = VbType.title)
                Text(
                    "Everything you have read, in the order it was written.",
                    color = vb.dim,
                    style = VbType.note,
                )
                Spacer(Modifier.height(VbSpace.s))
                Hairline()
            }
        }

        // The now-playing row is a list item, so it scrolls away with the header rather than
        // staying pinned, and it exists only while state.playing is true.
        if (state.playing) {
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pointerInput(Unit) { detectTapGestures { onNowPlaying() } }
                        .padding(vertical = VbSpace.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f lets the label column take the width left after the stop button,
                    // pushing the button to the row's end.
                    Column(Modifier.weight(1f)) {
                        Kicker("now playing · tap to watch")
                        Text(state.playingLabel, color = vb.ink, style = VbType.rowValue)
                    }
                    SecondaryButton("stop", Modifier.padding(start = VbSpace.s), onClick = { onStopPlayback() })
                }
                Hairline()
            }
        }

        // The header is always shown; when nothing is recorded only the book rows are replaced,
        // and items(recorded) below then adds no rows.
        if (recorded.isEmpty()) {
            item { EmptyListMessage() }
        }

        // Filtering keeps the order of coverage.books, so rows appear in that order; with no key
        // given, rows are identified by position.
        items(recorded) { coverage ->
            BookRow(coverage, onClick = { onBook(coverage.book.name) })
        }
    }
}

/** One recorded book: name, recording progress and a "complete" mark. */
@Composable
private fun BookRow(coverage: CoverageRepository.BookCoverage, onClick: () -> Unit) {
    // Keying pointerInput on onClick restarts the tap detector whenever a different lambda is
    // passed, so a tap calls the current callback.
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(onClick) { detectTapGestures { onClick() } },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    coverage.book.name,
                    color = if (coverage.isComplete) vb.goldSoft else vb.ink,
                    style = VbType.rowValue,
                )
                // For 12 recorded verses across 3 of a book's 5 chapters this reads "12 verses · 3
                // of 5 chapters".
                Text(
                    "${coverage.versesRecorded} verses · " +
                        "${coverage.chaptersTouched} of ${coverage.book.chapterCount} chapters",
                    color = vb.dim,
                    style = VbType.metaSmall,
                )
            }
            // Incomplete books get an empty Text, so the trailing slot is still laid out but shows
            // nothing.
            Text(
                if (coverage.isComplete) "complete" else "",
                color = vb.goldSoft,
                style = VbType.metaSmall,
            )
        }
        Hairline()
    }
}

/**
 * The message shown as a list item while the list has nothing in it,
 * set in the dimmed text colour.
 */
@Composable
private fun LazyItemScope.EmptyListMessage() {
    // As a LazyItemScope extension this can only be called from inside a list item block, such as
    // the one in ListenScreen.
    Text(
        text = "Nothing yet. The first psalm you read will appear here, and you " +
            "will be able to hear it back and send it to someone.",
        style = VbType.bodyItalic,
        color = vb.dim,
        modifier = Modifier.padding(vertical = VbSpace.m),
    )
}
