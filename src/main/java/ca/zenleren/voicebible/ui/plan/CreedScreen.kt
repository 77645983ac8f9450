/*
 * Shows the Nicene Creed with its word count and reading time, and lets the user record, re-record
 * and play back a spoken take of it. The screen holds no state of its own beyond its scroll
 * position. Everything it shows comes from LibraryViewModel.State, and every user action leaves
 * through the callback lambdas, so the caller must update that state for the screen to change. The
 * creedRecording, creedMs and playing flags decide which controls appear: a running clock with a
 * stop button while recording, otherwise a record button and, once a take exists, a listen/stop
 * toggle.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.RecordDot
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Symbol of Faith. The Nicene Creed, split into paragraphs for display; its
 * word count drives the reading-time label.
 */
private val CREED_PARAGRAPHS = listOf(
    "I believe in one God, the Father Almighty, Maker of heaven and earth, " +
        "and of all things visible and invisible.",
    "And in one Lord Jesus Christ, the Son of God, the only-begotten, begotten of " +
        "the Father before all ages; Light of Light, true God of true God, begotten, " +
        "not made, of one essence with the Father, by Whom all things were made; Who " +
        "for us men and for our salvation came down from the heavens, and was incarnate " +
        "of the Holy Spirit and the Virgin Mary, and became man; And was crucified for " +
        "us under Pontius Pilate, and suffered and was buried; And rose again on the " +
        "third day, according to the Scriptures; And ascended into the heavens, and " +
        "sitteth at the right hand of the Father; And shall come again, with glory, to " +
        "judge the living and the dead; Whose kingdom shall have no end.",
    "And in the Holy Spirit, the Lord, the Giver of Life, Who proceedeth from the " +
        "Father; Who with the Father and the Son together is worshipped and glorified; " +
        "Who spake by the prophets.",
    "In one Holy, Catholic, and Apostolic Church. I confess one baptism for the " +
        "remission of sins. I look for the resurrection of the dead, and the life of " +
        "the age to come. Amen."
)

/**
 * The screen has no state of its own, so tapping a button changes nothing on screen until the
 * caller's callback updates state and triggers a recomposition.
 */
@Composable
fun CreedScreen(
    state: LibraryViewModel.State,
    onBack: () -> Unit,
    onRecord: () -> Unit,
    onStopRecording: () -> Unit,
    onPlay: () -> Unit,
    onStopPlayback: () -> Unit,
) {
    val c = vb
    // The count is summed one paragraph at a time and is recomputed on every recomposition,
    // because it is not wrapped in remember.
    val wordCount = CREED_PARAGRAPHS.sumOf { Formulas.countWords(it) }
    // The label can come back empty, and the footer line below checks for that before adding the
    // timing suffix.
    val time = Formulas.readingTimeLabel(wordCount, state.wpm)

    // rememberScrollState keeps the scroll offset across recompositions, so the list does not jump
    // back to the top when state changes during recording.
    Column(
        Modifier
            .fillMaxSize()
            .pageSurface()
            .verticalScroll(rememberScrollState()),
    ) {
        // Header.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackControl(onBack)
            Spacer(Modifier.width(VbSpace.s))
            // A weight of 1f gives the kicker and title all the width left over after the back
            // control and spacer.
            Column(Modifier.weight(1f)) {
                Kicker("the symbol of faith")
                Text("The Nicene Creed", style = VbType.titleHeader, color = c.ink)
            }
        }
        Hairline()

        Column(
            Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.s),
        ) {
            Text(
                "The Creed of Nicaea and Constantinople (A.D. 325, 381), as it is " +
                    "confessed in the Orthodox Church. Read it in one breath of a " +
                    "recording — it is kept whole, beside your scripture, not among it.",
                style = VbType.note, color = c.dim,
            )

            // The text of the creed, on a bordered panel.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(c.panel, VbRadius.default)
                    .border(VbSize.hairline, c.line, VbRadius.default)
                    .padding(VbSpace.m),
                verticalArrangement = Arrangement.spacedBy(VbSpace.s),
            ) {
                // Each paragraph gets its own Text, so the panel's spacedBy arrangement puts a gap
                // between paragraphs.
                CREED_PARAGRAPHS.forEach { p ->
                    Text(p, style = VbType.passage, color = c.ink)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    buildString {
                        append("$wordCount words")
                        // The " · time at N wpm" suffix is appended only when the reading-time
                        // label is non-empty; otherwise the line shows just the word count.
                        if (time.isNotEmpty()) append(" · $time at ${state.wpm} wpm")
                    },
                    style = VbType.metaSmall, color = c.dim,
                )
                // This weighted spacer pushes the voice-length label to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // A null creedMs means no take exists yet. Integer division drops the remainder,
                // so a take of 95,400 ms shows as 95s.
                state.creedMs?.let { ms ->
                    Text("in your voice · ${ms / 1000}s", style = VbType.metaSmall, color = c.goldSoft)
                }
            }

            // ── Recording ──
            if (state.creedRecording) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RecordDot(true); Spacer(Modifier.width(VbSpace.xs))
                    Text("recording…", style = VbType.metaSmall, color = c.dim)
                    Spacer(Modifier.weight(1f))
                    // The clock formats elapsed milliseconds as minutes and zero-padded seconds.
                    // For example, 125,000 ms gives 125000 / 60000 = 2 and (125000 / 1000) % 60 =
                    // 5, which shows as "2:05". Minutes do not wrap at an hour.
                    Text(
                        "%d:%02d".format(
                            state.creedElapsedMs / 60_000,
                            (state.creedElapsedMs / 1000) % 60,
                        ),
                        style = VbType.clock, color = c.goldSoft,
                    )
                }
                PrimaryButton("stop — i have finished", onClick = onStopRecording,
                    modifier = Modifier.fillMaxWidth(), filled = true)
            } else {
                // Whether creedMs is null picks both the button text and the sub-label, so a
                // re-record shows the warning that the new take replaces the old one.
                PrimaryButton(
                    if (state.creedMs == null) "record the creed" else "record it again",
                    onClick = onRecord,
                    modifier = Modifier.fillMaxWidth(),
                    subLabel = if (state.creedMs == null) null else "the new take replaces the old",
                )
                // The listen/stop toggle appears only once a take exists. Its single click handler
                // sends the tap to onPlay or onStopPlayback depending on state.playing.
                if (state.creedMs != null) {
                    SecondaryButton(
                        if (state.playing) "stop" else "listen",
                        Modifier.fillMaxWidth(),
                        onClick = { if (state.playing) onStopPlayback() else onPlay() },
                    )
                }
            }

            // The playback label is shown whenever state.playing is true, regardless of which
            // branch of the recording controls is showing.
            if (state.playing) {
                Text(state.playingLabel, style = VbType.metaSmall, color = c.goldSoft)
            }

            // This bottom spacer leaves room below the last control when the page is scrolled to
            // the end.
            Spacer(Modifier.height(VbSpace.xl))
        }
    }
}
