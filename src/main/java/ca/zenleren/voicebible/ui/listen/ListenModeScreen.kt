/*
 * Renders the listen-mode playback screen from LibraryViewModel.State, driving every animation
 * from one frame clock. A LaunchedEffect writes the seconds since the first frame into elapsed,
 * and both the card transition and the voice visualization read it. A card change is detected
 * during composition by comparing the listen index with a remembered value, which resets the
 * transition's start time. The voice level is extrapolated from the last reported playback
 * position plus the time since it arrived, and the same level function is handed to drawVoiceViz.
 */
package ca.zenleren.voicebible.ui.listen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import ca.zenleren.voicebible.model.VideoStyle
import ca.zenleren.voicebible.ui.components.SecondaryButton
import ca.zenleren.voicebible.ui.components.VOICE_WINDOW_MS
import ca.zenleren.voicebible.ui.components.blendArgb
import ca.zenleren.voicebible.ui.components.drawVoiceViz
import ca.zenleren.voicebible.ui.components.syntheticVoiceLevel
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType

/**
 * Listen-mode screen: the current card's text rendered per the video style, with a voice
 * visualization, a thin progress bar and a bottom bar with Stop (while playing) or Back.
 */
@Composable
fun ListenModeScreen(
    state: LibraryViewModel.State,
    onBack: () -> Unit,
    onStop: () -> Unit,
) {
    val style = VideoStyle.from(state.video)
    val cards = state.listenCards
    // Clamps the index so an out-of-range listenIndex still picks a card. With an empty list the
    // upper bound becomes 0, getOrNull returns null, and the placeholder text shows instead.
    val idx = state.listenIndex.coerceIn(0, (cards.size - 1).coerceAtLeast(0))
    val card = cards.getOrNull(idx)

    var elapsed by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // The first frame's timestamp is the zero point, so elapsed starts at 0 and counts
        // seconds. The loop writes elapsed on every frame until the composable leaves composition,
        // which recomposes the screen each frame.
        val t0 = withFrameNanos { it }
        while (true) { withFrameNanos { nanos -> elapsed = (nanos - t0) / 1_000_000_000f } }
    }

    // Restart the card transition whenever the listen index changes.
    var seenIdx by remember { mutableIntStateOf(-1) }
    var seekT by remember { mutableFloatStateOf(0f) }
    // Compares the raw listenIndex rather than the clamped idx, so any change restarts the
    // transition. The initial -1 makes the first composition start one too.
    if (state.listenIndex != seenIdx) { seenIdx = state.listenIndex; seekT = elapsed }
    val dt = elapsed - seekT
    // The transition lasts 0.42 s; for example, dt = 0.21 gives seekProg 0.5.
    val seekProg = (dt / 0.42f).coerceIn(0f, 1f)
    // Cubic ease-out: seekProg 0.5 gives 1 - 0.5³ = 0.875, so most of the motion happens early.
    val easedT = 1f - (1f - seekProg).let { it * it * it }

    // Voice level at time t, extrapolated from the last reported playback position
    // (one level sample per 50 ms).
    val playMsState = remember { mutableFloatStateOf(0f) }
    val ageState = remember { mutableFloatStateOf(0f) }
    // Stores the elapsed time at which a new position arrived, so the level lambda can add the
    // time that has passed since then.
    if (state.listenPositionMs.toFloat() != playMsState.floatValue) {
        playMsState.floatValue = state.listenPositionMs.toFloat(); ageState.floatValue = elapsed
    }
    val levels = state.listenLevels
    // Remembered per state and levels. The lambda reads the two float states when it is called, so
    // it sees new positions without being rebuilt.
    val level = remember(state, levels) {
        { t: Float ->
            if (!state.playing) 0.06f
            else if (levels.isNotEmpty()) {
                // Example: a position of 1000 ms reported 0.1 s ago gives 1100 ms. With one sample
                // per 50 ms that is index 22.
                val playMs = playMsState.floatValue + (t - ageState.floatValue) * 1000f
                val i = (playMs / VOICE_WINDOW_MS).toInt()
                // Before the first sample or past the last one, the level is 0.
                if (i in levels.indices) levels[i] else 0f
            } else syntheticVoiceLevel(t)
        }
    }
    val lvl = level(elapsed)

    val accent = Color(style.accent)
    val text = Color(style.text)
    // When the style asks for commentary contrast, reflection cards get the background blended
    // with the accent at 0.30.
    val bg = if (card?.isReflection == true && style.commentaryContrast)
        Color(blendArgb(style.background, style.accent, 0.30f)) else Color(style.background)
    // This is true only for reflection cards whose style sets commentaryFullViz and has a visible
    // viz. It decides whether the visualization is drawn under the text or over it.
    val fullViz = card?.isReflection == true && style.commentaryFullViz && style.viz != VideoStyle.Viz.NONE

    Box(modifier = Modifier.fillMaxSize().background(bg)) {
        // Full-bleed visualization under the text for reflection cards when the style asks for it.
        if (fullViz) {
            // Passes true for the full-bleed case, along with both the current level and the level
            // function.
            Canvas(modifier = Modifier.fillMaxSize()) { drawVoiceViz(style.viz, accent, lvl, elapsed, true, level) }
        }

        // Verse/reflection label above an accent rule, top-left.
        Column(modifier = Modifier.padding(horizontal = VbSpace.xl, vertical = 48.dp), horizontalAlignment = Alignment.Start) {
            Column {
                // A missing card or reference shows "…". Reflection cards get the "A REFLECTION ·
                // " prefix.
                val label = card?.let { c -> c.reference?.uppercase()?.let { if (c.isReflection) "A REFLECTION · $it" else it } } ?: "…"
                Text(label, style = VbType.labelTight, color = accent)
                Spacer(Modifier.height(3.dp))
                Box(Modifier.width(40.dp).height(2.dp).background(accent))
            }
        }

        // The current card's text, entering per the style's transition.
        Box(
            modifier = Modifier.fillMaxSize().padding(top = 110.dp, bottom = 150.dp).clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            if (card != null) {
                Text(
                    card.text,
                    style = VbType.readPage,
                    color = text,
                    modifier = Modifier
                        .padding(horizontal = VbSpace.xl)
                        .graphicsLayer {
                            when (style.transition) {
                                // At easedT 0, SLIDE starts the text one full width to the right,
                                // RISE 35% of its height lower and TELEPROMPTER 50% lower. All of
                                // them land at 0 when easedT reaches 1.
                                VideoStyle.Transition.SLIDE -> translationX = (1f - easedT) * size.width
                                VideoStyle.Transition.RISE -> translationY = (1f - easedT) * size.height * 0.35f
                                VideoStyle.Transition.TELEPROMPTER -> translationY = (1f - easedT) * size.height * 0.5f
                                VideoStyle.Transition.STILL -> Unit
                            }
                        },
                )
            } else {
                Text("gathering your voice…", style = VbType.bodyItalic, color = text.copy(alpha = 0.6f))
            }
        }

        // Otherwise the visualization is drawn over the text.
        if (!fullViz && style.viz != VideoStyle.Viz.NONE) {
            // Drawn after the text box, so it layers on top of the text.
            Canvas(modifier = Modifier.fillMaxSize()) { drawVoiceViz(style.viz, accent, lvl, elapsed, false, level) }
        }

        // Progress bar and bottom bar.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = VbSpace.xl, vertical = VbSpace.m),
            verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
        ) {
            Box(Modifier.fillMaxWidth().height(2.dp).background(text.copy(alpha = 0.15f))) {
                // Clamping keeps the fill inside the track; a progress of 0.25 fills a quarter of
                // it.
                Box(Modifier.fillMaxWidth(state.listenProgress.coerceIn(0f, 1f)).height(2.dp).background(accent))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (state.playing) state.playingLabel else "finished",
                    style = VbType.metaSmall,
                    color = text.copy(alpha = 0.65f),
                    modifier = Modifier.weight(1f),
                )
                // The label and the action both follow state.playing, so the same button stops
                // playback while playing and goes back once finished.
                SecondaryButton(
                    label = if (state.playing) "stop" else "back",
                    onClick = { if (state.playing) onStop() else onBack() },
                    modifier = Modifier.width(120.dp),
                )
            }
        }
    }
}
