/*
 * Draws the home page as one scrolling list built from a LibraryViewModel.State snapshot and a set
 * of callbacks. It keeps no state of its own, and every tap goes to a callback that the caller
 * supplies. HomeScreen lays out four list items: the header with reading progress, a block of
 * quick starts and reading shortcuts, the Scripture entry, and a Common Prayers label. Parts of
 * the shortcut block appear only when the state has something for them. Each private helper draws
 * one part and reads only the state fields it needs, and taps are caught with pointerInput tap
 * detection.
 */
package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import ca.zenleren.voicebible.ui.components.ChapterMosaic
import ca.zenleren.voicebible.ui.components.GoldCard
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.ProgressRule
import ca.zenleren.voicebible.ui.components.VbIcon
import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.theme.CandleFlame
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.WaxSeal
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Home: the header (kicker, title, progress rule), the First-Hour card with the quick starts
 * and the "Today" kathisma row, then a Scripture row and a Common Prayers row.
 */
@Composable
fun HomeScreen(
    state: LibraryViewModel.State,
    onSettings: () -> Unit,
    onContinue: () -> Unit,
    onFirstHour: (LibraryViewModel.PlanEntry) -> Unit,
    onScripture: () -> Unit,
    onPlan: () -> Unit,
    onMemory: () -> Unit,
    onQuickStart: (Int) -> Unit, // minutes for a quick-start walk
) {
    // The whole page scrolls as one list. The bottom content padding leaves xl space under the
    // last item so it does not sit flush against the screen edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().pageSurface(),
        contentPadding = PaddingValues(bottom = VbSpace.xl),
    ) {
        // The header reads the percent, the chapter counts and the voice label from the state, and
        // it wires onSettings to the gear icon.
        item { Header(state, onSettings) }

        // The quick starts, First-Hour card, continue button, memory due, memory link and today row
        // sit in one list item, so they are laid out and scrolled as a single block.
        item {
            Column(
                modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
                verticalArrangement = Arrangement.spacedBy(VbSpace.s),
            ) {
                Kicker("quick start · how long do you have?")
                // Each square gets weight 1f, so the four share the row width equally after the xs
                // gaps. QuickSquare's aspectRatio(1f) then makes each square as tall as it is
                // wide.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(VbSpace.xs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The number given to QuickSquare is only displayed, and the trailing lambda
                    // passes its own literal to onQuickStart. Changing a duration therefore means
                    // changing both values.
                    QuickSquare(
                        1,
                        Modifier
                            .weight(1f)
                    ) { onQuickStart(1) }
                    QuickSquare(
                        3,
                        Modifier
                            .weight(1f)
                    ) { onQuickStart(3) }
                    QuickSquare(
                        5,
                        Modifier
                            .weight(1f)
                    ) { onQuickStart(5) }
                    QuickSquare(
                        10,
                        Modifier
                            .weight(1f)
                    ) { onQuickStart(10) }
                }
                // The card shows only while fewer entries are counted done than the list holds.
                // For example, 15 entries with firstHourDone 15 hides it, and an empty list also
                // hides it because 0 < 0 is false.
                if (state.firstHourDone < state.firstHour.size) {
                    FirstHourCard(state, onFirstHour)
                }
                // The continue button exists only when a cursor is saved. With book "John",
                // chapter 3 and verse 16, the label reads "continue · John 3:16".
                state.cursor?.let { c ->
                    PrimaryButton(
                        label = "continue · ${c.book} ${c.chapter}:${c.verse}",
                        subLabel = "where you left off",
                        onClick = onContinue,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // A count of zero or below hides this button; a count of 4 reads "4 to say from
                // memory".
                if (state.memoryDue > 0) {
                    PrimaryButton(
                        label = "${state.memoryDue} to say from memory",
                        subLabel = "your own voice is the teacher",
                        onClick = onMemory,
                        height = VbSize.chapterDoneButton,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The link is shown whatever memoryDue holds, and it calls the same onMemory as
                // the button above.
                Text(
                    "MEMORY · VERSES YOU KEEP >",
                    style = VbType.labelTight,
                    color = vb.dim,
                    modifier = Modifier.fillMaxWidth().pointerInput(Unit) { detectTapGestures(onTap = { onMemory() }) }
                        .padding(vertical = VbSpace.xs),
                )
                // This check keeps TodayRow out of the column when there is no kathisma; TodayRow
                // also repeats the empty guard on its own.
                if (state.todayKathisma.isNotEmpty()) {
                    TodayRow(state, onPlan)
                }
            }
        }

        // ScriptureRow is declared on LazyItemScope, so it can only be called from inside a list
        // item like this one.
        item { ScriptureRow(onScripture, state) }

        // Common Prayers: a small text row at the bottom.
        item {
            Text(
                "COMMON PRAYERS · READ ALONG >",
                style = VbType.labelTight,
                color = vb.dim,
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = VbSpace.screenH, vertical = VbSpace.xs),
            )
        }
    }
}

// Gilt-bordered square quick start: the minute count above its unit.
@Composable
private fun QuickSquare(minutes: Int, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // pointerInput(Unit) starts its gesture detector once and never restarts it, so a lambda
    // captured there would keep the first onClick forever. rememberUpdatedState lets the running
    // detector call whichever onClick the latest recomposition passed.
    val currentOnClick by rememberUpdatedState(onClick)
    Column(
        modifier = modifier
            .aspectRatio(1f)
            .border(VbSize.hairline, vb.gold, VbRadius.default)
            .pointerInput(Unit) { detectTapGestures(onTap = { currentOnClick() }) },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(minutes.toString(), style = VbType.titleSmall, color = vb.goldSoft)
        // Only a count of exactly 1 gets the full word; every other count, including the 3, 5 and
        // 10 offered here, reads "min".
        Text(if (minutes == 1) "minute" else "min", style = VbType.labelTight, color = vb.dim)
    }
}

@Composable
private fun Header(state: LibraryViewModel.State, onSettings: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth()) {
        // Ghost percentage numeral behind the header, once any reading is kept.
        if (state.percent > 0) {
            Text(
                state.percent.toString(),
                style = VbType.ghostNumeral,
                color = VbColors.GhostNumeral,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 22.dp, end = 8.dp),
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH)
                .padding(top = VbSpace.m, bottom = VbSpace.m),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Kicker("for those who come after")
                Spacer(Modifier.weight(1f))
                // Light mode only: the candle flame beside the gear.
                if (!vb.isDark) {
                    CandleFlame(diameter = 26.dp)
                    Spacer(Modifier.width(VbSpace.xs))
                }
                // The xxs padding comes after pointerInput in the modifier chain, so the tap area
                // includes the padding and is slightly larger than the 20dp icon.
                Box(modifier = Modifier.pointerInput(Unit) { detectTapGestures(onTap = { onSettings() }) }.padding(VbSpace.xxs)) {
                    VbIcon(VbIcons.GEAR, color = vb.dim, size = 20.dp)
                }
            }
            Spacer(Modifier.height(VbSpace.xs))
            // Title + the wax seal beside it. Light mode only.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Home", style = VbType.title, color = vb.ink)
                if (!vb.isDark) {
                    Spacer(Modifier.width(VbSpace.s))
                    WaxSeal(diameter = 30.dp)
                }
            }
            Spacer(Modifier.height(VbSpace.xxs))
            // The text is built straight from the state; for example, 12 done of 50 gives "12 of
            // 50 chapters · " followed by the voice label.
            Text(
                "${state.chaptersDone} of ${state.totalChapters} chapters · ${state.voiceLabel}",
                style = VbType.meta,
                color = vb.dim,
            )
            Spacer(Modifier.height(VbSpace.s))
            // A zero total is caught first, because 0f / 0 would give NaN. Otherwise, for example,
            // 30 of 120 chapters gives a fraction of 0.25.
            ProgressRule(fraction = if (state.totalChapters == 0) 0f else state.chaptersDone.toFloat() / state.totalChapters)
        }
    }
}

@Composable
private fun FirstHourCard(state: LibraryViewModel.State, onEntry: (LibraryViewModel.PlanEntry) -> Unit) {
    // next is the first entry in list order that is not complete, or null when every entry is
    // complete. Both the "next" label and the read button depend on it.
    val next = state.firstHour.firstOrNull { !it.isComplete }
    GoldCard {
        Kicker("the first hour")
        Text(
            "Fifteen short readings, chosen to be first — about an hour of your voice, " +
                "each one a gift the day it is done.",
            style = VbType.note, color = vb.dim,
        )
        // Each entry maps to a mosaic state: 2 when complete, 1 when recorded is above zero but
        // the entry is not complete, and 0 otherwise. Entries that are complete, recorded 3, and
        // recorded 0 yield [2, 1, 0].
        val marks = state.firstHour.map { if (it.isComplete) 2 else if (it.recorded > 0) 1 else 0 }
        ChapterMosaic(states = marks, cellSize = 9.dp)
        Row(verticalAlignment = Alignment.Top) {
            // The count comes from the state's firstHourDone, while the mosaic above is worked out
            // from each entry's own flags.
            Text("${state.firstHourDone} of ${state.firstHour.size} kept", style = VbType.metaSmall, color = vb.dim)
            Spacer(Modifier.weight(1f))
            if (next != null) Text("next · ${next.title}", style = VbType.metaSmall, color = vb.goldSoft)
        }
        if (next != null) {
            // The button hands the chosen entry itself to onEntry, so the caller receives exactly
            // the reading named in the label.
            PrimaryButton("read ${next.title}", onClick = { onEntry(next) }, subLabel = next.subtitle, height = VbSize.planButton, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun TodayRow(state: LibraryViewModel.State, onPlan: () -> Unit) {
    // Only the first kathisma in the list is shown. An empty list returns before anything is
    // drawn.
    val today = state.todayKathisma.firstOrNull() ?: return
    // The tap detector sits on the outer Column, so a tap anywhere on the hairline, icon or text
    // calls onPlan.
    Column(modifier = Modifier.fillMaxWidth().pointerInput(Unit) { detectTapGestures(onTap = { onPlan() }) }) {
        Hairline()
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = VbSpace.s), verticalAlignment = Alignment.CenterVertically) {
            VbIcon(VbIcons.CALENDAR, color = vb.gold, size = 18.dp)
            Spacer(Modifier.width(VbSpace.s))
            Column(modifier = Modifier.weight(1f)) {
                Text("Today · ${today.label}", style = VbType.rowValue, color = vb.ink)
                Text(today.psalmLabel, style = VbType.metaSmall, color = vb.dim)
            }
            Text("THE PLAN", style = VbType.labelTight, color = vb.goldSoft)
        }
    }
}

// Scripture entry on Home: tapping anywhere on the block opens the books.
@Composable
private fun LazyItemScope.ScriptureRow(
    onScripture: () -> Unit,
    state: LibraryViewModel.State,
) {
        Column(
            modifier = Modifier
                .padding(horizontal = VbSpace.screenH)
                // Keyed on the callback, so a new onScripture gets a new tap detector.
                .pointerInput(onScripture, ScriptureTapHandler(onScripture)),
        ) {
            Hairline()
            Spacer(Modifier.height(VbSpace.s))
            Row {
                Kicker("scripture")
                Spacer(Modifier.weight(1f))
                Text(
                    "OPEN THE BOOKS",
                    color = vb.goldSoft,
                    style = VbType.labelTight,
                )
            }
            Spacer(Modifier.height(VbSpace.xs))
            Text(
                "All sixty-six books, on the Read page",
                color = vb.ink,
                style = VbType.rowValue,
            )
            Text(
                "${state.chaptersDone} of ${state.totalChapters} chapters are in your voice",
                color = vb.dim,
                style = VbType.metaSmall,
            )
            Spacer(Modifier.height(VbSpace.s))
        }
}

/**
 * Runs the Scripture tap detection as a PointerInputEventHandler object. invoke runs in the
 * pointer-input coroutine, where detectTapGestures loops over gestures and calls the stored
 * onScripture on each tap. The loop ends when pointerInput's key changes or the element leaves
 * composition; a new handler built from the new callback then takes over.
 */
private class ScriptureTapHandler(
    private val onScripture: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { onScripture() }
    }
}
