/*
 * Runs a three-step first-launch setup as one composable whose remembered step value picks which
 * private screen to show. Welcome collects a name and an optional recipient. Calibration times the
 * user reading a fixed passage aloud to get a words-per-minute figure. Pledge shows reading
 * estimates for a chosen daily length. All collected values stay in SetupScreen's remembered state
 * and are passed out together through onDone only when Pledge's enter button is pressed.
 */
package ca.zenleren.voicebible.ui.setup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.data.prefs.VbSettings
import ca.zenleren.voicebible.model.Formulas
import ca.zenleren.voicebible.ui.components.Chip
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.components.PrimaryButton
import ca.zenleren.voicebible.ui.components.RecordDot
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.pageSurface
import ca.zenleren.voicebible.ui.theme.vb
import kotlinx.coroutines.delay

/**
 * Passage shown for the timed read-aloud; the word count used in the pace formula is a separate
 * constant, so editing this text does not change that count.
 */
private const val CALIBRATION_TEXT = "Blessed is the man that walketh not in the counsel of " +
    "the ungodly, nor standeth in the way of sinners, nor sitteth in the seat of the scornful. " +
    "But his delight is in the law of the Lord; and in his law doth he meditate day and night. " +
    "And he shall be like a tree planted by the rivers of water, that bringeth forth his fruit " +
    "in his season; his leaf also shall not wither; and whatsoever he doeth shall prosper."

/**
 * Word count shown beside the passage and passed to Formulas.calibrateWpm as the number of words
 * read; it is not computed from CALIBRATION_TEXT, so the two must be changed together.
 */
private const val CALIBRATION_WORDS = 81

/** Name, then the calibration moment, then the results. */
@Composable
fun SetupScreen(
    startAtCalibration: Boolean = false,
    onDone: (name: String, wpm: Int, dailyMinutes: Int, recipientName: String?) -> Unit,
) {
    // When startAtCalibration is true the welcome step is skipped, so name and recipient stay
    // empty and onDone later receives an empty name and a null recipient.
    var step by remember { mutableStateOf(if (startAtCalibration) 1 else 0) } // 0 welcome, 1 read, 2 results
    var name by remember { mutableStateOf("") }
    var recipient by remember { mutableStateOf("") }
    // Pace and daily minutes start from the VbSettings defaults, so skipping calibration leaves
    // wpm at the default and Pledge still has values to compute with.
    var wpm by remember { mutableStateOf(VbSettings.DEFAULT_WPM) }
    var minutes by remember { mutableStateOf(VbSettings.DEFAULT_PLEDGE) }

    // A single scroll container wraps every step, so taller content such as the Pledge table can
    // scroll on small screens.
    Column(
        Modifier.fillMaxSize().pageSurface().verticalScroll(rememberScrollState())
            .padding(horizontal = 26.dp, vertical = 34.dp),
    ) {
        // Steps only ever move forward (0 to 1 to 2), so anything past 1 shows Pledge. Names are
        // trimmed only at the moment onDone is called, and a blank recipient such as "  " is
        // passed as null.
        when (step) {
            0 -> Welcome(
                name = name, onNameChange = { name = it },
                recipient = recipient, onRecipientChange = { recipient = it },
                onBegin = { step = 1 },
            )
            // A measured pace overwrites wpm before moving on, while skipping keeps whatever wpm
            // already held.
            1 -> Calibration(
                step = "step one of two · your pace",
                onCalibrated = { wpm = it; step = 2 },
                onSkip = { step = 2 },
            )
            else -> Pledge(
                kicker = "step two of two · a day's reading",
                wpm = wpm,
                minutes = minutes,
                onMinutes = { minutes = it },
                name = name,
                onEnter = { onDone(name.trim(), wpm, minutes, recipient.trim().ifBlank { null }) },
            )
        }
    }
}

/**
 * Holds no state of its own: both fields belong to SetupScreen and are echoed back through the
 * change callbacks, so each keystroke recomposes from the parent's values.
 */
@Composable
private fun Welcome(
    name: String, onNameChange: (String) -> Unit,
    recipient: String, onRecipientChange: (String) -> Unit,
    onBegin: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(VbSpace.m)) {
        Kicker("before we begin")
        Text("An audio Bible\nin your own voice", color = vb.ink, style = VbType.display)
        Text(
            "Read a little at a time, in any order. Every verse you finish is kept as its own " +
                "recording, so nothing is ever lost and any verse can be read again. " +
                "Reflections can be spoken as you go.",
            color = vb.dim,
            style = VbType.body,
        )
        Column(verticalArrangement = Arrangement.spacedBy(VbSpace.xs)) {
            Kicker("your name", color = vb.dim)
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = VbType.titleSmall.copy(color = vb.ink),
                singleLine = true,
            )
            // Live preview of the byline; a blank or whitespace-only name shows an ellipsis
            // instead.
            Text(
                "So a reading arrives as yours: \"read by ${name.ifBlank { "…" }}\".",
                color = vb.dim,
                style = VbType.helperItalic,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(VbSpace.xs)) {
            Kicker("who will you send to?", color = vb.dim)
            OutlinedTextField(
                value = recipient,
                onValueChange = onRecipientChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = VbType.titleSmall.copy(color = vb.ink),
                singleLine = true,
            )
            Text(
                "One name is enough to start; you can add more whenever you finish a reading. " +
                    "The recordings themselves are for everyone who comes after.",
                color = vb.dim,
                style = VbType.helperItalic,
            )
        }
        Spacer(Modifier.height(VbSpace.s))
        // Begin is enabled only for a non-blank name, so whitespace alone cannot advance; the
        // recipient may be left empty.
        PrimaryButton("begin", modifier = Modifier.fillMaxWidth(), enabled = name.isNotBlank(), onClick = onBegin)
        Text(
            "Already have recordings from before? After setup, look in Settings → " +
                "Your recordings → bring recordings home.",
            color = vb.dim,
            style = VbType.helperItalic,
        )
    }
}

@Composable
private fun Calibration(
    step: String,
    onCalibrated: (Int) -> Unit,
    onSkip: () -> Unit,
) {
    // recording drives the timer effect below. The effect relaunches whenever recording flips, and
    // on stop the running loop is cancelled and the new launch returns at once, leaving elapsed
    // frozen at its last tick.
    var recording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableStateOf(0L) }
    LaunchedEffect(recording) {
        if (!recording) return@LaunchedEffect
        val started = System.currentTimeMillis()
        while (recording) {
            // Ticks every 100 ms against the wall clock, so elapsed can trail the true reading
            // time by up to one tick when stop is tapped, and the pace uses that last tick's
            // value.
            delay(100)
            elapsed = System.currentTimeMillis() - started
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(VbSpace.m)) {
        Kicker(step)
        Text("Read this aloud, once", color = vb.ink, style = VbType.titleSmall)
        Text(
            "Read it unhurried, the way you would want it kept. Tap start, read to the end, then tap stop.",
            color = vb.dim,
            style = VbType.instruction,
        )
        Column(
            Modifier.fillMaxWidth().background(vb.panel, VbRadius.default)
                .border(VbSize.hairline, vb.line, VbRadius.default).padding(VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
        ) {
            Kicker("psalm 1 · 1–3")
            Text(CALIBRATION_TEXT, color = vb.ink, style = VbType.passage)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$CALIBRATION_WORDS words", color = vb.dim, style = VbType.metaSmall)
            Spacer(Modifier.weight(1f))
            // Splits elapsed milliseconds into whole minutes and zero-padded seconds; for example,
            // 94500 ms gives 1 and 34, shown as 1:34.
            Text(
                "%d:%02d".format(elapsed / 60000, (elapsed / 1000) % 60),
                color = if (recording) vb.goldSoft else vb.dim,
                style = VbType.clockLarge,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            RecordDot(active = recording)
            Spacer(Modifier.padding(horizontal = VbSpace.xxs))
            Text(
                if (recording) "reading…" else "ready when you are",
                color = vb.dim,
                style = VbType.metaSmall,
            )
        }
        PrimaryButton(
            label = if (recording) "stop — i have finished" else "start reading",
            modifier = Modifier.fillMaxWidth(),
            filled = recording,
            height = 66.dp,
            onClick = {
                if (recording) {
                    // Clearing recording first ends the timer loop, so the elapsed value reported
                    // next is the one from the final tick.
                    recording = false
                    // Elapsed is in milliseconds and the formula takes seconds. For example, 34000
                    // ms becomes 34.0 s, and 81 words in 34 s is 143 words a minute. A stop within
                    // the first tick passes 0.0.
                    onCalibrated(Formulas.calibrateWpm(CALIBRATION_WORDS, elapsed / 1000.0))
                } else {
                    // Reset before starting so a second attempt counts from zero instead of
                    // showing the previous run's time until the first tick.
                    elapsed = 0
                    recording = true
                }
            },
        )
        // skip hook uses an average pace
        Text(
            "skip — use an average pace",
            Modifier.fillMaxWidth()
                .pointerInput(Unit) { detectTapGestures(onTap = { onSkip() }) }
                .padding(VbSpace.xs),
            color = vb.dim,
            textAlign = TextAlign.Center,
            style = VbType.helperItalic,
        )
    }
}

/**
 * Every figure is recomputed from wpm and minutes on each recomposition, so tapping a chip updates
 * the whole table at once through the parent's minutes state.
 */
@Composable
private fun Pledge(
    kicker: String,
    wpm: Int,
    minutes: Int,
    onMinutes: (Int) -> Unit,
    name: String,
    onEnter: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(VbSpace.m)) {
        Kicker(kicker)
        Row(verticalAlignment = Alignment.Bottom) {
            Text("$wpm", color = vb.ink, style = VbType.displayNumber)
            Spacer(Modifier.padding(horizontal = VbSpace.xs))
            Text(
                "words\na minute",
                Modifier.padding(bottom = VbSpace.s),
                color = vb.dim,
                style = VbType.rowLabel,
            )
        }
        // segmented choice: 5 / 10 / 20 / 30
        Row(horizontalArrangement = Arrangement.spacedBy(VbSpace.xxs)) {
            // Only these four lengths are offered; if minutes holds any other value, no chip
            // appears selected until one is tapped.
            for (m in listOf(5, 10, 20, 30)) {
                Chip("$m min", selected = minutes == m, onClick = { onMinutes(m) })
            }
        }
        Column {
            PledgeRow("Each sitting", "${Formulas.wordsPerSitting(wpm, minutes)} words")
            // A fixed string that does not depend on wpm or minutes.
            PledgeRow("The first hour of your voice", "15 readings")
            PledgeRow("The Psalter", "${Formulas.psalterDays(wpm, minutes)} days")
            PledgeRow("The four Gospels", "${Formulas.gospelDays(wpm, minutes)} days")
            // Years are formatted to one decimal place, so a result of 2.46 shows as 2.5.
            PledgeRow(
                "Whole Bible, finished",
                "%.1f years".format(Formulas.wholeBibleYears(wpm, minutes)),
                gold = true,
            )
        }
        // Depends only on pace, so this line changes with calibration but not when a different
        // chip is chosen.
        Text(
            "${Formulas.wholeBibleHours(wpm)} hours of your voice, kept for those who come after.",
            color = vb.goldSoft,
            style = VbType.bodyItalic,
        )
        PrimaryButton("enter", modifier = Modifier.fillMaxWidth(), onClick = onEnter)
    }
}

/**
 * The label's weight takes the remaining width, which pushes the value to the right edge; each
 * row, including the last, ends with a hairline divider.
 */
@Composable
private fun PledgeRow(label: String, value: String, gold: Boolean = false) {
    Column {
        Row(
            Modifier.fillMaxWidth().padding(vertical = VbSpace.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f), color = vb.dim, style = VbType.rowLabel)
            Text(value, color = if (gold) vb.goldSoft else vb.ink, style = VbType.rowValue)
        }
        Hairline()
    }
}
