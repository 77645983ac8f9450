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
    val liturgy = state.liturgy
    // Remembered without a key, so the date is formatted once and stays fixed for as long as this
    // screen remains in composition. Day and month names follow the device locale.
    val date = remember { SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date()) }

    // Horizontal padding is applied to the whole list here, so tile hairlines stop at the screen
    // margins. The other screens pad each row instead.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .pageSurface(),
        contentPadding = PaddingValues(start = VbSpace.screenH, end = VbSpace.screenH, bottom = VbSpace.xl),
    ) {
        // ── Dated page head ───────────────────────────────────────────
        item {
            TileLabel(date)
            Spacer(Modifier.height(VbSpace.xs))
            BookHeading("The Day’s Services")
            Spacer(Modifier.height(VbSpace.m))
        }

        // The Today's-kathisma shortcut, Circumstances of Life and Memory sit above
        // the first divider, ahead of the liturgy's own sequence.
        if (state.todayKathisma.isNotEmpty()) {
            item {
                // Safe to call first() here because the block only runs when todayKathisma is
                // non-empty. With several kathismata, the ref shown is the first one's.
                val k = state.todayKathisma.first()
                // The title switches from the kathisma's number to a single polyeleos name as soon
                // as there is more than one entry.
                val title = if (state.todayKathisma.size == 1) "Кафи́сма ${k.number}" else "Полиелей"
                // A single kathisma shows its number; several show the range only.
                val ref = if (state.todayKathisma.size == 1) "${k.psalmRef} (Kathisma ${k.number})" else k.psalmRef
                PlanTile(
                    icon = VbIcons.Psalter,
                    title = title,
                    meta = "Psalms — $ref",
                    label = "Today's Kathisma",
                    selected = false,
                    onClick = {
                        onPsalmList(
                            title,
                            state.todayKathisma.flatMap { it.psalmRefs },
                            "The day's reading runs as one unbroken sequence across these kathismata.",
                        )
                    },
                )
            }
        }

        item {
            PlanTile(
                icon = VbIcons.BOOK,
                title = "Circumstances of Life",
                meta = "For mercy, for the sick, for travellers",
                label = "Prayers",
                selected = false,
                onClick = onCircumstances,
            )
        }

        item {
            PlanTile(
                icon = VbIcons.Cross,
                title = "In Memory of the Falling Asleep",
                meta = "A service for the departed",
                label = "Prayers",
                selected = false,
                onClick = onMemory,
            )
        }

        // Divider between the always-present prayer tiles and the liturgy sequence. PlanTile draws
        // its own top hairline, so this item adds spacing around a separate rule.
        item { Spacer(Modifier.height(VbSpace.m)); Hairline(); Spacer(Modifier.height(VbSpace.m)) }

        // Everything from the Vigil through the epistles is skipped when there is no liturgy. The
        // tiles above and the Creed below still show.
        if (liturgy != null) {
            // ── Vigil ─────────────────────────────────────────────────
            item {
                TileLabel("Vigil · from who you're listening to")
                Spacer(Modifier.height(VbSpace.s))
                PlanTile(
                    icon = VbIcons.Star,
                    title = "Psalm 1 — our contribution",
                    meta = liturgy.symbolicPsalmNote,
                    label = "Symbolic",
                    selected = false,
                    onClick = { onPsalmList("Psalm 1", listOf(1), liturgy.symbolicPsalmNote) },
                )
            }
            item {
                PlanTile(
                    icon = VbIcons.Psalter,
                    title = "Psalm 118 — the Beatitudes",
                    meta = liturgy.beatitudesNote + " (" + liturgy.beatitudesKathismaRef + ")",
                    label = "Vigil",
                    selected = false,
                    onClick = {
                        onPsalmList("Psalm 118", liturgy.beatitudesPsalm118Verses, liturgy.beatitudesNote)
                    },
                )
            }

            // ── The day's kathisma (office) ───────────────────────────
            item {
                // The cycle day appears both here and in the note passed on tap, so both always
                // show the same day.
                TileLabel("Office · Day ${liturgy.cycleDay}")
                Spacer(Modifier.height(VbSpace.s))
                // This first() is not guarded, so todayKathismata must be non-empty whenever
                // liturgy is non-null, or first() throws NoSuchElementException.
                val t = liturgy.todayKathismata.first()
                val title = if (liturgy.todayKathismata.size == 1) "Kathisma ${t.number}" else "Polyeleos"
                // A single kathisma shows its number; a polyeleos shows the range only.
                val ref = if (liturgy.todayKathismata.size == 1) "${t.psalmRef} (Kathisma ${t.number})" else t.psalmRef
                PlanTile(
                    icon = VbIcons.Psalter,
                    title = title,
                    meta = "Psalms — $ref",
                    label = "Kathisma",
                    selected = true,
                    onClick = {
                        onPsalmList(
                            title,
                            liturgy.todayKathismata.flatMap { it.psalmRefs },
                            "The Menaion heading for the day-of-the-week is Day ${liturgy.cycleDay} of the cycle.",
                        )
                    },
                )
            }
            item {
                PlanTile(
                    icon = VbIcons.Scroll,
                    title = "All kathismata — calendar + reading order",
                    meta = "Who you're listening to",
                    label = "Menaion",
                    selected = false,
                    onClick = onKathismata,
                )
            }

            // ── Lauds ─────────────────────────────────────────────────
            item { Spacer(Modifier.height(VbSpace.m)); Hairline(); Spacer(Modifier.height(VbSpace.m)) }
            item {
                // The tone comes from state rather than liturgy, so it can be shown even when
                // todayEothinon is null.
                TileLabel("Lauds · Tone ${state.eothinaTone}")
                Spacer(Modifier.height(VbSpace.s))
                val e = state.todayEothinon
                PlanTile(
                    icon = VbIcons.Star,
                    title = if (e != null) "Eothinon ${e.number}" else "Eothina cannon",
                    meta = e?.title ?: "A nine-ode cycle, leavened by the day's saint",
                    label = "Canon",
                    selected = true,
                    onClick = onEothina,
                )
            }
            // ── The day's readings ────────────────────────────────────
            items(liturgy.gospelReadings) { p ->
                PlanTile(
                    icon = VbIcons.BOOK,
                    title = "Gospel — ${p.heading}",
                    meta = p.scripture,
                    label = "Gospel",
                    selected = false,
                    onClick = { onReadPassage(p, "Gospel") },
                )
            }
            // Separates gospels from epistles. It is emitted even when either list is empty.
            item { Spacer(Modifier.height(VbSpace.s)) }
            items(liturgy.epistleReadings) { p ->
                PlanTile(
                    icon = VbIcons.BOOK,
                    title = "Epistle — ${p.heading}",
                    meta = p.scripture,
                    label = "Epistle",
                    selected = false,
                    onClick = { onReadPassage(p, "Epistle") },
                )
            }
        }

        // ── Closing ───────────────────────────────────────────────
        item { Spacer(Modifier.height(VbSpace.m)); Hairline(); Spacer(Modifier.height(VbSpace.m)) }

        item {
            PlanTile(
                icon = VbIcons.Cross,
                title = "The Symbol of Faith",
                meta = "Nicene Creed",
                label = "Prayer",
                selected = false,
                onClick = onCreed,
            )
        }
        item { Spacer(Modifier.height(VbSpace.m)); Hairline(); Spacer(Modifier.height(VbSpace.m)) }
    }
}

/**
 * An icon + title + meta row for a Plan entry, with a label tag on the right.
 * The whole row is tappable.
 */
@Composable
private fun PlanTile(
    icon: VbIcons,
    title: String,
    meta: String,
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) },
    ) {
        // Every tile begins with its own hairline, so consecutive tiles are separated without
        // extra items.
        Hairline()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            VbIcon(
                icon = icon,
                color = if (selected) vb.gold else vb.dim,
                size = 20.dp,
            )
            Spacer(Modifier.width(VbSpace.s))
            // The weight takes all remaining width, which pushes the label to the right edge
            // however short the title is.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = vb.ink, style = VbType.rowValue)
                Text(text = meta, color = vb.dim, style = VbType.metaSmall)
            }
            Spacer(Modifier.width(VbSpace.xs))
            Text(
                text = label.uppercase(),
                color = if (selected) vb.goldSoft else vb.dim,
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
        item {
            // The note is shown uppercased as the eyebrow above the title.
            PlainHeader(eyebrow = note.uppercase(), title = title, onBack = onBack)
            Hairline()
        }
        items(entries) { e ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(e) { detectTapGestures(onTap = { onRead(e) }) },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VbIcon(
                        icon = VbIcons.Psalter,
                        color = vb.dim,
                        size = 20.dp,
                    )
                    Spacer(Modifier.width(VbSpace.s))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = e.label,
                            color = vb.ink,
                            style = VbType.rowValue,
                        )
                    Text(
                        text = e.ref,
                        color = vb.dim,
                        style = VbType.metaSmall,
                    )
                }
                    Text(text = "READ", color = vb.redInk, style = VbType.labelTight)
                }
                // Inset on the left only, so the divider lines up with the row content and runs to
                // the right edge.
                Hairline(Modifier.padding(start = VbSpace.screenH))
            }
        }
    }
}

/**
 * Lists every kathisma in the order given. Rows whose number is in todayNumbers are tinted gold
 * and tagged TODAY, and tapping a row hands that kathisma to onKathisma.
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
        item {
            PlainHeader(
                eyebrow = "MENAION CALENDAR",
                title = "The Twenty Kathismata",
                note = "The order the kathismata are read in the liturgy — the Jun 1 calendar numbering simply drifts from it. Tap one to read its psalms.",
                onBack = onBack,
            )
            Hairline()
        }
        items(kathismata) { k ->
            val isToday = k.number in todayNumbers
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(k) { detectTapGestures(onTap = { onKathisma(k) }) },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Gold for today's kathisma, dim for the rest.
                    VbIcon(
                        icon = VbIcons.Psalter,
                        color = if (isToday) vb.gold else vb.dim,
                        size = 20.dp,
                    )
                    Spacer(Modifier.width(VbSpace.s))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Kathisma ${k.number}",
                            color = if (isToday) vb.goldSoft else vb.ink,
                            style = VbType.rowValue,
                        )
                        Text(text = k.psalmRef, color = vb.dim, style = VbType.metaSmall)
                    }
                    if (isToday) {
                        Text(
                            text = "TODAY",
                            color = vb.redInk,
                            style = VbType.labelTight,
                        )
                    }
                }
                Hairline(Modifier.padding(start = VbSpace.screenH))
            }
        }
    }
}

/**
 * Lists every eothinon in the order given. The one matching todayNumber is tinted gold and tagged
 * LIVE, and tapping a row hands that eothinon to onRead.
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
        item {
            val base = "The weekly eothinon presents the troparion-heirmos pairs for the odes of the canon."
            // The sentence about the saint's propers is added only when there is a current
            // eothinon.
            val note = if (todayNumber != null)
                base + " The odes are still read in full — only the saint's propers fold in."
            else base
            PlainHeader(eyebrow = "LAUDS — EOTHINA", title = "The Matins Canon", note = note, onBack = onBack)
            Hairline()
        }
        items(eothina) { e ->
            val isToday = e.number == todayNumber
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(e) { detectTapGestures(onTap = { onRead(e) }) },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Gold for today's eothinon, dim for the rest.
                    VbIcon(VbIcons.Star, color = if (isToday) vb.gold else vb.dim, size = 20.dp)
                    Spacer(Modifier.width(VbSpace.s))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Eothinon ${e.number}",
                            color = if (isToday) vb.goldSoft else vb.ink,
                            style = VbType.rowValue,
                        )
                        Text(text = e.title, color = vb.dim, style = VbType.metaSmall)
                    }
                    if (isToday) Text(text = "LIVE", color = vb.redInk, style = VbType.labelTight)
                }
                Hairline(Modifier.padding(start = VbSpace.screenH))
            }
        }
    }
}
