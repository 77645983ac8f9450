package ca.zenleren.voicebible.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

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
     * Draws the mode chips, the verse strip with its prompt, the read and playback buttons, and
     * the now-playing line. All selection state lives in the MutableState fields passed in.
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
                // Leaving verse mode clears the range, so picking verses again starts from an
                // empty selection.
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
                    verses = state.verses,
                    rangeStart = verseStart.value,
                    rangeEnd = verseEnd.value,
                    onTap = { index ->
                        // The strip reports a 0-based position; verses are 1-based.
                        val v = index + 1
                        val s = verseStart.value
                        val e = verseEnd.value
                        when {
                            // The first tap, or any tap after a finished range, sets only the
                            // start and clears the end, so a third tap begins a new range.
                            s == null -> { verseStart.value = v; verseEnd.value = null }
                            // While the end is still open, tapping before the start moves the
                            // start back instead of making a reversed range. This keeps start ≤
                            // end.
                            e == null && v < s -> { verseStart.value = v }
                            e == null && v > s -> { verseEnd.value = v }
                            // Tapping the start again closes the range on that one verse (for
                            // example 4–4).
                            e == null && v == s -> { verseEnd.value = v }
                            else -> { verseStart.value = v; verseEnd.value = null }
                        }
                    },
                )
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

            if (selectVerses.value && rs != null) {
                // With only a start chosen, the buttons act on that single verse, so "read" works
                // before the second tap.
                val rangeEnd = re ?: rs
                // Verses are matched by their verse number, not by list position, so the range
                // follows ref.verse even if the list has gaps.
                val rangeVerses = state.verses
                    .filter { it.ref.verse in rs..rangeEnd }
                val words = rangeVerses.sumOf { Formulas.countWords(it.text) }
                val readTime = Formulas.readingTimeLabel(words, state.wpm)
                // The listen and send buttons below appear only when at least one verse in the
                // range is recorded.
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
                        // The count comes from the numbers, not from the filtered list. For
                        // example, 3–7 shows "5 verses".
                        append("${rangeEnd - rs + 1} ${if (rs == rangeEnd) "verse" else "verses"}")
                        // The " · about " part is added only when a reading time label exists. An
                        // empty label leaves just the verse count.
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
                        // The one playing flag covers both chapter and range playback, so "stop"
                        // halts whichever is running.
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
                // firstMissing is the first unrecorded verse in list order. It stays null only
                // when every verse is recorded.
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
                        // For example, 20 verses with 12 recorded shows "8 verses left".
                        append("${state.verses.size - recorded} verses left")
                        if (remainingLabel.isNotEmpty()) append(" · about ")
                        if (remainingLabel.isNotEmpty()) append(remainingLabel)
                    } else {
                        append("the new reading replaces the old")
                    }
                }
                // This branch also covers the verse-picking mode before a start is tapped, so the
                // whole-chapter buttons show until then.
                PrimaryButton(
                    label = whereKind,
                    onClick = { onRead(if (recorded == 0) 1 else firstMissing ?: 1) },
                    modifier = Modifier.fillMaxWidth(),
                    subLabel = wholeSubText,
                )
                // The restart button appears only for a partly recorded chapter. Otherwise the
                // main button already starts at verse 1.
                if (recorded != 0 && firstMissing != null) {
                    SecondaryButton(
                        "start again from verse 1",
                        onClick = { onRead(1) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Playback, send and memorize are offered only when something has been recorded.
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
                Text(
                    state.playingLabel,
                    style = VbType.metaSmall,
                    color = vb.goldSoft,
                )
            }
            // The gap and hairline close off this block from the items below it.
            Spacer(Modifier.height(VbSpace.xs))
            Hairline()
        }
    }
}
