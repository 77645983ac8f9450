/*
 * Renders two pages for reaching a friend: a list of circumstances and the detail page for one of
 * them. Neither function keeps state of its own. Every list, flag and text map arrives as a
 * parameter, and taps leave only through the callback lambdas. The list page passes the tapped
 * circumstance to onOpen. The detail page passes each row's read, send and memory actions out with
 * the matching PlanEntry.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.components.PlainHeader
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Lists circumstances in the order given; with an empty list only the header item is shown.
 */
@Composable
fun CircumstancesScreen(
    circumstances: List<PlanRepository.Circumstance>,
    onBack: () -> Unit,
    onOpen: (PlanRepository.Circumstance) -> Unit,
) {
    LazyColumn {
        /** Header — back control, title and helper line. */
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BackControl(onBack = onBack)
                Spacer(Modifier.width(VbSpace.s))
                // Weight 1f lets the title column take the width left over after the back control
                // and spacer.
                Column(Modifier.weight(1f)) {
                    Kicker("when someone needs a word")
                    Text("For a friend", color = vb.ink, style = VbType.titleHeader)
                }
            }
            Hairline()
            Text(
                "Find the moment, read the passage aloud, and send it in your voice. " +
                    "It takes about a minute.",
                color = vb.dim,
                style = VbType.helperItalic,
                modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            )
        }

        // One row per circumstance, showing how many passages it holds.
        items(circumstances) { c ->
            Column(Modifier.padding(horizontal = VbSpace.screenH)) {
                // The click lambda is remembered for each (onOpen, c) pair, so a row keeps the
                // same lambda instance across recompositions until the callback or the
                // circumstance changes, which can let ListRow skip recomposing.
                ListRow(
                    title = c.title,
                    meta = c.friendLine,
                    trailing = c.passages.size.toString(),
                    onClick = remember(onOpen, c) { { onOpen(c) } },
                )
            }
        }
    }
}

/**
 * One circumstance: its friend line under the title, then a row per passage to read, send or
 * keep in memory.
 */
@Composable
fun CircumstanceDetailScreen(
    circumstance: PlanRepository.Circumstance,
    entries: List<LibraryViewModel.PlanEntry>,
    texts: Map<String, String>,
    packaging: Boolean,
    onBack: () -> Unit,
    onStart: (LibraryViewModel.PlanEntry) -> Unit,
    onSend: (LibraryViewModel.PlanEntry, asVideo: Boolean) -> Unit,
    onAddMemory: (LibraryViewModel.PlanEntry) -> Unit,
) {
    // A single CircumstanceDetailItem is built from all inputs on each composition of this screen
    // and is shared by every row; only the index passed to it differs.
    val row = CircumstanceDetailItem(entries, circumstance, texts, packaging, onSend, onStart, onAddMemory)
    LazyColumn(Modifier.fillMaxSize().pageSurface()) {
        item {
            // The friend line becomes the header note, the same text shown as row meta for this
            // circumstance on the list page.
            PlainHeader(eyebrow = "for a friend", title = circumstance.title, note = circumstance.friendLine, onBack = onBack)
            Hairline()
        }
        // Rows are addressed by position, so entry i is drawn by calling row's invoke with i; the
        // count comes from entries, the same list handed to CircumstanceDetailItem.
        items(entries.size) { i -> with(row) { invoke(i) } }
    }
}
