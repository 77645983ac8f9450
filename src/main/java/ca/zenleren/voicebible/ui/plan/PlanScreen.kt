/*
 * Builds the Plan tab and the full-screen lists it opens. PlanScreen reads a
 * LibraryViewModel.State and lays out header items and PlanTile rows in one LazyColumn. It never
 * navigates or loads anything itself; every tap is passed out through a callback, with the title,
 * psalm numbers, note or passage it needs. All liturgy-dependent sections appear only when
 * state.liturgy is non-null. PsalmListScreen, KathismataScreen and EothinaScreen each pair one
 * header item with one row per list element, keyed by a value taken from that element.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.VbIcon
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Plan tab — a dated page of the services for the day, laid out as a
 * column of tiles.
 */
@Composable
fun PlanScreen(
    state: LibraryViewModel.State,
    onKathismata: () -> Unit,
    onPsalmList: (title: String, refs: List<Int>, note: String) -> Unit,
    onEothina: () -> Unit,
    onReadPassage: (PlanRepository.Passage, String) -> Unit,
    onCircumstances: () -> Unit,
    onMemory: () -> Unit,
    onCreed: () -> Unit,
) {
    // Copying the property into a local lets the null check below smart-cast it for every item
    // lambda inside that block.
    val liturgy = state.liturgy
    // Formatted once when the screen enters composition and kept across recompositions. The
    // pattern gives the weekday name, the day number without a leading zero and the full month
    // name, in the device locale.
    val date = remember { SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date()) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface(),
        contentPadding = PaddingValues(start = VbSpace.screenH, end = VbSpace.screenH, bottom = VbSpace.xl),
    ) {
        // ── Dated page head ───────────────────────────────────────────
        item { PlanHeaderItem(date) }

        // Today's kathismata, Circumstances of Life and Memory sit above the first divider, ahead
        // of the liturgy's own sequence.
        if (state.todayKathisma.isNotEmpty()) {
            // When the day has no kathismata, this item is left out entirely rather than shown
            // empty.
            item { PlanTodayItem(state, onPsalmList) }
        }

        item { PlanCircumstancesItem(state, onCircumstances) }

        item { PlanMemoryItem(state, onMemory) }

        // With no liturgy loaded, everything from the psalter header through the epistles is
        // skipped, so the page falls straight to the closing items.
        if (liturgy != null) {
            item(content = PlanFixedItems.psalterHeader)
            // ── Vigil ─────────────────────────────────────────────────
            item {
                Spacer(Modifier.height(VbSpace.s))
                Kicker("Vigil · from who you're listening to", color = vb.dim)
                Spacer(Modifier.height(VbSpace.s))
                // Opens the psalm list with the single-element list [1] and the symbolic note as
                // its caption.
                PlanTile(
                    glyph = VbIcons.BOOK,
                    title = "Psalm 1 — our contribution",
                    line = liturgy.symbolicPsalmNote,
                    value = "Symbolic",
                    onClick = { onPsalmList("Psalm 1", listOf(1), liturgy.symbolicPsalmNote) },
                )
            }
            item {
                // The line joins the note and the kathisma number. For example, a note "N" and
                // beatitudesKathisma 17 give "N (Kathisma 17)". On tap, if kathisma() finds
                // nothing, orEmpty() hands an empty list to the psalm list instead of null.
                PlanTile(
                    glyph = VbIcons.BOOK,
                    title = "Psalm 118 — the Beatitudes",
                    line = liturgy.beatitudesNote + " (Kathisma " + liturgy.beatitudesKathisma + ")",
                    value = "Vigil",
                    onClick = {
                        onPsalmList(
                            "Psalm 118",
                            liturgy.kathisma(liturgy.beatitudesKathisma)?.kjvChapters.orEmpty(),
                            liturgy.beatitudesNote,
                        )
                    },
                )
            }
            // Each of these helpers adds its own items to the list, so their call order here is
            // their order on screen.
            kathismataItem(onKathismata)
            sixPsalmsItem(liturgy, onPsalmList)
            item { PlanPenitentialItem(liturgy, onPsalmList) }
            psalmsOfAscentItem(liturgy, onPsalmList)

            // ── The day's readings ────────────────────────────────────
            item(content = PlanFixedItems.gospelHeader)
            // The eothina entry sits under the gospel header, ahead of the day's gospel passages.
            eothinaItem(state, onEothina)
            passageItem(liturgy.gospelReadings, onReadPassage)
            item(content = PlanFixedItems.epistlesHeader)
            passageItem(liturgy.epistleReadings, onReadPassage)
        }

        // ── Closing ───────────────────────────────────────────────
        item(content = PlanFixedItems.supplementaryHeader)
        // The creed and lectionary note lie outside the liturgy check, so they show even when no
        // liturgy is loaded.
        creedItem(state, onCreed)
        item(content = PlanFixedItems.lectionaryNote)
    }
}

/**
 * An icon + title + line row for a Plan entry, with its value on the right; a badge tints the
 * icon and the value gold. The whole row is tappable.
 */
@Composable
internal fun PlanTile(
    glyph: VbIcons,
    title: String,
    line: String,
    value: String,
    badge: Boolean = false,
    onClick: () -> Unit,
) {
    // Keying pointerInput on onClick restarts the tap detector whenever a different lambda
    // arrives. Without the key, a tap would keep calling the lambda captured when the detector
    // first started.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) },
    ) {
        // Because the hairline is drawn above each row, consecutive tiles are separated by a
        // single rule.
        Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // With badge set, the icon is gold; otherwise it is dim, matching the value text on
            // the right.
            VbIcon(
                icon = glyph,
                color = if (badge) vb.gold else vb.dim,
                size = 20.dp,
            )
            Spacer(Modifier.width(VbSpace.s))
            // The weight takes all remaining width, which pushes the value to the right edge
            // however short the title is.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = vb.ink, style = VbType.rowValue)
                Text(text = line, color = vb.dim, style = VbType.metaSmall)
            }
            Spacer(Modifier.width(VbSpace.xs))
            // The value is always shown uppercased, so "Symbolic" appears as "SYMBOLIC".
            Text(
                text = value.uppercase(),
                color = if (badge) vb.goldSoft else vb.dim,
                style = VbType.labelTight,
            )
        }
    }
}

/** A full-screen list of psalms, one tappable row each. */
@Composable
fun PsalmListScreen(
    title: String,
    note: String,
    entries: List<LibraryViewModel.PlanEntry>,
    onBack: () -> Unit,
    onRead: (LibraryViewModel.PlanEntry) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface(),
        contentPadding = PaddingValues(bottom = VbSpace.xl),
    ) {
        // PsalmListHeader returns something that takes the item scope, and it is invoked here with
        // this item's scope.
        item { PsalmListHeader(note, onBack, entries, title)(this) }
        // Rows are keyed by each entry's start canonical. LazyColumn requires unique keys, so two
        // entries starting at the same verse would clash.
        items(
            entries.size,
            key = PsalmListKey({ it.start.canonical }, entries),
            contentType = PsalmListContentType(PsalmListDefaultContentType, entries),
        ) { i ->
            PsalmListItem(this, entries, i, onRead)
        }
    }
}

/**
 * Lists the kathismata in the order given under one header. Each row receives todayNumbers along
 * with its kathisma, and tapping a row passes that kathisma to onKathisma.
 */
@Composable
fun KathismataScreen(
    kathismata: List<PlanRepository.Kathisma>,
    todayNumbers: List<Int>,
    onBack: () -> Unit,
    onKathisma: (PlanRepository.Kathisma) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface(),
        contentPadding = PaddingValues(bottom = VbSpace.xl),
    ) {
        item { KathismataHeader(onBack) }
        // The key is each kathisma's number n, cast back from the untyped element ItemKeyAt
        // supplies, so numbers must be unique within the list.
        items(
            kathismata.size,
            key = ItemKeyAt({ (it as PlanRepository.Kathisma).n }, kathismata),
            contentType = ItemContentTypeAt(NullContentType, kathismata),
        ) { i ->
            KathismataItem(kathismata[i], todayNumbers, onKathisma)
        }
    }
}

/**
 * Lists every eothinon in the order given. The one matching todayNumber is tinted gold and tagged
 * THIS SUNDAY, and tapping a row hands that eothinon to onRead.
 */
@Composable
fun EothinaScreen(
    eothina: List<PlanRepository.Eothinon>,
    todayNumber: Int?,
    onBack: () -> Unit,
    onRead: (PlanRepository.Eothinon) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface(),
        contentPadding = PaddingValues(bottom = VbSpace.xl),
    ) {
        // The header also receives todayNumber, which may be null when no eothinon is marked for
        // the day.
        item { EothinaHeaderItem(todayNumber, onBack) }
        // The content type is computed from each eothinon itself, so rows of the same type can
        // reuse each other's layout while scrolling.
        items(
            eothina.size,
            key = ItemKeyAt({ (it as PlanRepository.Eothinon).n }, eothina),
            contentType = { EothinaDefaultContentType(eothina[it]) },
        ) { i ->
            EothinaItemContent(eothina, i, todayNumber, onRead)
        }
    }
}
