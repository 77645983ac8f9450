package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ca.zenleren.voicebible.audio.SyntheticVoice
import ca.zenleren.voicebible.model.VideoStyle
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType

/** One card of the preview loop: its reference label, its text, and whether it
 *  stands for a user commentary rather than a verse.
 *  commentary defaults to false, so plain cards need only reference and text. */
private data class PreviewCard(val reference: String, val text: String, val commentary: Boolean = false)
/**
 * Six cards at 6 s each make the preview loop 36 s long.
 */
private const val CARD_SECONDS = 6f

/** Matt 6:9–13, one verse per card, followed by a sample reflection card. */
private val LORDS_PRAYER = listOf(
    PreviewCard("MATT 6 · 9", "Our Father which art in heaven, Hallowed be thy name."),
    PreviewCard("MATT 6 · 10", "Thy kingdom come. Thy will be done in earth, as it is in heaven."),
    PreviewCard("MATT 6 · 11", "Give us this day our daily bread."),
    PreviewCard("MATT 6 · 12", "And forgive us our debts, as we forgive our debtors."),
    PreviewCard("MATT 6 · 13", "And lead us not into temptation, but deliver us from evil: For thine is the kingdom, and the power, and the glory, for ever. Amen."),
    PreviewCard("A REFLECTION", "A thought of your own, spoken after the verse — this is how it will look.", commentary = true),
)

/**
 * A live, looping preview of the user's chosen [VideoStyle]: the card text in
 * the style's type and colors, revealed with the chosen [VideoStyle.Transition],
 * and the voice visualisation along the bottom. When the card is a commentary
 * and the style enables it, the card gets a tinted backdrop and may show the
 * visualisation full-screen behind the text. Tap anywhere to close.
 *
 * [voice] is an amplitude envelope with one sample per [VOICE_WINDOW_MS], looped
 * over the preview. Empty → a synthetic pulse.
 */
@Composable
fun VideoPreviewDialog(
    style: VideoStyle,
    voice: FloatArray = FloatArray(0),
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Seconds since the first frame after the dialog opened. Reading it below makes the dialog
        // recompose on every frame.
        val t = remember { mutableFloatStateOf(0f) }
        LaunchedEffect(Unit) {
            // The start is taken from the first frame rather than from the clock, so t begins at 0
            // and the first card shows from its start.
            val start = withFrameMillis { it }
            while (true) {
                withFrameMillis { now -> t.floatValue = (now - start) / 1000f }
            }
        }
        // For example, at t = 70 s the position in the loop is 70 % 36 = 34 s. That gives card 5
        // (the reflection), 4 s in.
        val loop = LORDS_PRAYER.size * CARD_SECONDS
        val cyc = t.floatValue % loop
        // The clamp keeps the index valid if float rounding in the division reaches the list size
        // just before the loop wraps.
        val idx = (cyc / CARD_SECONDS).toInt().coerceIn(0, LORDS_PRAYER.lastIndex)
        val local = cyc - idx * CARD_SECONDS
        val card = LORDS_PRAYER[idx]

        /** The voice amplitude `t` seconds in — the voice envelope (looped to
         *  match the preview length) or the synthetic pulse when there is none. */
        val levelAt: (Float) -> Float = remember(voice) {
            { sec: Float ->
                if (voice.isEmpty()) syntheticVoiceLevel(sec)
                else voice[((sec.coerceAtLeast(0f) * 1000f / VOICE_WINDOW_MS).toInt()) % voice.size]
            }
        }
        // The current sample drives the core, ring and candle. BARS and WAVE call levelAt for past
        // times, which can be negative early on; levelAt clamps those to 0 before indexing the
        // envelope.
        val level = levelAt(t.floatValue)

        // Card backdrop: the commentary card is tinted toward the accent when the
        // style gives it one. Verse cards — and styles with the feature off — fall
        // back to the plain uniform background.
        val bg = if (card.commentary && style.commentaryContrast) {
            // The backdrop moves 30% of the way from background to accent. A black background with
            // a white accent gives 0xFF4C4C4C.
            Color(blendArgb(style.background, style.accent, 0.30f))
        } else {
            Color(style.background)
        }
        val textColor = Color(style.text)
        val accent = Color(style.accent)

        // Full-screen layer behind the text when this is the commentary card and
        // the style asks for it; otherwise the bottom strip.
        val fullLayer = card.commentary && style.commentaryFullViz && style.viz != VideoStyle.Viz.NONE
        // pointerInput(Unit) is never restarted, so the tap handler keeps the first onDismiss it
        // captured.
        Box(
            Modifier
                .fillMaxSize()
                .background(bg)
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
        ) {
            // The full layer is drawn before the header and text so it sits behind them.
            if (fullLayer) {
                Canvas(Modifier.fillMaxSize()) {
                    drawVoiceViz(style.viz, accent, level, t.floatValue, fullScreen = true, levelAt = levelAt)
                }
            }

            // Header (top): the card reference in the accent color and the close hint.
            Column(
                Modifier
                    .padding(horizontal = VbSpace.xl, vertical = 56.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column {
                        Text(card.reference, color = accent, style = VbType.labelTight)
                        Spacer(Modifier.height(3.dp))
                        Box(Modifier.width(40.dp).height(2.dp).background(accent))
                    }
                    Spacer(Modifier.weight(1f))
                    Text("TAP TO CLOSE", color = textColor.copy(alpha = 0.4f), style = VbType.labelTight)
                }
            }

            // The card text, centered in the region below the header and
            // revealed with the style's Transition, eased over the first 0.42 s.
            val p = (local / 0.42f).coerceIn(0f, 1f)
            // Cubic ease-out. At p = 0.5, ease = 1 − 0.125 = 0.875. From 0.42 s into the card,
            // ease is 1 and every offset is zero.
            val ease = 1f - (1f - p).let { it * it * it }
            // The 120 dp top padding keeps the text below the header. clipToBounds hides the text
            // while it is still offset outside this box.
            Box(
                Modifier.fillMaxSize().padding(top = 120.dp).clipToBounds(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    card.text,
                    modifier = Modifier
                        .padding(horizontal = VbSpace.xl)
                        .graphicsLayer {
                            when (style.transition) {
                                // Starts one text-width to the right and slides to its resting
                                // place.
                                VideoStyle.Transition.SLIDE ->
                                    translationX = (1f - ease) * size.width
                                // Starts 35% of the text height lower and rises into place.
                                VideoStyle.Transition.RISE ->
                                    translationY = (1f - ease) * size.height * 0.35f
                                // Ignores ease and runs linearly from +0.45 to −0.45 of the text
                                // height over the card's 6 s.
                                VideoStyle.Transition.TELEPROMPTER ->
                                    // Continuous upward scroll across the card's time.
                                    translationY =
                                        size.height * (0.45f - (local / CARD_SECONDS) * 0.9f)
                                // No offset, so the text appears at once on each new card.
                                VideoStyle.Transition.STILL -> Unit
                            }
                        },
                    color = textColor,
                    style = VbType.readPage,
                )
            }

            // Audio visualisation strip at the bottom (suppressed when the
            // commentary card already plays it full-screen above).
            if (!fullLayer && style.viz != VideoStyle.Viz.NONE) {
                // The canvas covers the whole box, so the strip's position comes from the height
                // fractions inside drawVoiceViz.
                Canvas(Modifier.fillMaxSize().align(Alignment.BottomCenter)) {
                    drawVoiceViz(style.viz, accent, level, t.floatValue, fullScreen = false, levelAt = levelAt)
                }
            }
        }
    }
}

/** Milliseconds of voice covered by each sample of the amplitude envelope. */
internal const val VOICE_WINDOW_MS = 50

/** The synthetic speaking-cadence pulse, used when there is no voice envelope. */
internal fun syntheticVoiceLevel(tSec: Float): Float = SyntheticVoice.level(tSec)

/** Number of lines the WAVE visualisation draws. */
private const val WAVE_LINES = 46
/** Seconds between successive waveform lines. */
internal const val WAVE_STEP_SEC = 0.055f

/**
 * The voice visualisation for a [VideoStyle.Viz]:
 *  - BARS   — 36 rounded bars, each the voice level a step further back in time.
 *  - WAVE   — a mirrored waveform of [WAVE_LINES] lines over the recent voice.
 *  - ORB    — a radial glow around a core that breathes with the voice.
 *  - RING   — concentric rings whose stroke and size follow the voice.
 *  - CANDLE — a candle whose flame grows, sways and glows with the voice.
 *  - NONE   — no visualisation.
 *
 * [fullScreen] draws the layer large and softer behind centered content;
 * otherwise it's the compact bottom strip.
 */
internal fun DrawScope.drawVoiceViz(
    viz: VideoStyle.Viz,
    accent: Color,
    level: Float,
    tSec: Float,
    fullScreen: Boolean,
    /** The voice amplitude `t` seconds in. Defaults to the synthetic pulse. */
    levelAt: (Float) -> Float = ::syntheticVoiceLevel,
) {
    val w = size.width
    val h = size.height

    when (viz) {
        VideoStyle.Viz.BARS -> {
            // 36 bars, 0.07 s apart in time, so the voice streams in from the
            // right. The full-screen layer is quieter (α .22 vs .9).
            val n = 36
            // On a 1080-wide canvas, each bar is (1080 − 205.2 − 140) / 36 ≈ 20.4 px wide. The
            // oldest bar is 35 × 0.07 = 2.45 s back.
            val baseA = if (fullScreen) 0.22f else 0.90f
            val maxH = if (fullScreen) h * 0.50f else h * 0.075f
            val baseY = if (fullScreen) h * 0.75f else h - h * 0.085f
            val padding = w * 0.095f
            val gap = 4f
            val barW = (w - padding * 2f - gap * (n - 1)) / n
            for (i in 0 until n) {
                // The +6 px floor keeps silent bars visible.
                val f = levelAt(tSec - (n - 1 - i) * 0.07f) * maxH + 6f
                val x = padding + i * (barW + gap)
                drawRoundRect(
                    color = accent.copy(alpha = baseA),
                    topLeft = Offset(x, baseY - f),
                    size = Size(barW, f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(barW / 2f),
                )
            }
        }
        VideoStyle.Viz.WAVE -> {
            // Lines mirrored about a baseline, each the voice level
            // WAVE_STEP_SEC further back in time than the one to its right.
            val baseA = if (fullScreen) 0.30f else 0.90f
            val amp = (if (fullScreen) 0.30f else 0.055f) * h
            val midY = if (fullScreen) h / 2f else h - h * 0.10f
            val padding = w * 0.06f
            // The 46 lines span 45 × 0.055 ≈ 2.5 s of voice. The stroke is half a slot wide, but
            // never thinner than 1.5 px.
            val spacing = (w - 2 * padding) / WAVE_LINES
            val strokeW = (spacing * 0.5f).coerceAtLeast(1.5f)
            for (i in 0 until WAVE_LINES) {
                val a = levelAt(tSec - ((WAVE_LINES - 1 - i) * WAVE_STEP_SEC))
                // At zero level a line is still a pill 1.2 × strokeW tall.
                val h2 = strokeW * 0.6f + a * amp
                drawRoundRect(
                    color = accent.copy(alpha = baseA),
                    topLeft = Offset(padding + i * spacing + (spacing - strokeW) / 2f, midY - h2),
                    size = Size(strokeW, h2 * 2f),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(strokeW / 2f),
                )
            }
        }
        VideoStyle.Viz.ORB -> {
            // A solid core that grows with the voice, inside a radial glow
            // 2.2× its radius.
            val cx = w / 2f
            val cy = if (fullScreen) h / 2f else h - h * 0.13f
            // In the strip, the core grows from 0.036·w at level 0 to 0.1·w at level 1.
            val core = if (fullScreen) 0.24f * w + level * w * 0.26f else 0.036f * w + level * w * 0.064f
            val ring = core * 2.2f
            // The gradient radius is floored at 1 px. A zero-width canvas gives a ring of 0, and
            // the platform radial gradient rejects a non-positive radius.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        accent.copy(alpha = if (fullScreen) 0.30f else 0.55f),
                        accent.copy(alpha = 0f),
                    ),
                    center = Offset(cx, cy),
                    radius = ring.coerceAtLeast(1f),
                ),
                radius = ring,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = accent.copy(alpha = if (fullScreen) 0.25f else 0.85f),
                radius = core, center = Offset(cx, cy),
            )
        }
        VideoStyle.Viz.RING -> {
            // An inner ring whose stroke thickens with the voice, and a faint
            // outer ring that widens with it.
            val cx = w / 2f
            val cy = if (fullScreen) h / 2f else h - h * 0.13f
            val diam = w * (if (fullScreen) 0.36f else 0.086f)
            // diam is passed as the radius here. The stroke is never thinner than 3 px, even when
            // silent.
            drawCircle(
                color = accent.copy(alpha = if (fullScreen) 0.30f else 0.90f),
                radius = diam, center = Offset(cx, cy),
                style = Stroke(width = (if (fullScreen) 26f else 14f) * level + 3f),
            )
            // The outer ring sits at least 14 px outside the inner one and moves out another 30 px
            // at level 1.
            drawCircle(
                color = accent.copy(alpha = if (fullScreen) 0.12f else 0.35f),
                radius = diam + 14f + 30f * level, center = Offset(cx, cy),
                style = Stroke(width = 2f),
            )
        }
        VideoStyle.Viz.CANDLE -> {
            // A candle laid out on a 720-unit-wide grid; full-screen scales it
            // up 2.6× and softens the wax body. The flame's height, sway and
            // glow follow the voice level.
            val s = w / 720f * (if (fullScreen) 2.6f else 1f)
            // The flame is 44 units tall when silent and 140 units at level 1.
            val flameH = (level * 96f + 44f) * s
            val cx = w / 2f
            val bottom = if (fullScreen) h * 0.72f else h - 78f * s
            val top = bottom - 96f * s
            // Flame sway: a sine of time whose swing grows with the voice.
            val flick = kotlin.math.sin(tSec * 11f) * (3f + 11f * level) * s
            val flameX = cx + flick
            val flameTop = top - flameH * 0.4f
            // Warm glow around the flame, breathing with the voice.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        Color(0xFFE89B3C).copy(alpha = if (fullScreen) 0.30f else 0.20f + 0.15f * level),
                        Color(0x00E89B3C),
                    ),
                    center = Offset(flameX, flameTop), radius = ((150f + 130f * level) * s).coerceAtLeast(1f),
                ),
                radius = (150f + 130f * level) * s, center = Offset(flameX, flameTop),
            )
            // Teardrop flame whose tip rises and sways.
            drawPath(
                path = androidx.compose.ui.graphics.Path().apply {
                    // The path runs from the left base up to the swaying tip and down to the right
                    // base. A shallow curve dipping 8 units below the base then rounds the bottom.
                    moveTo(cx - 15f * s, top)
                    quadraticBezierTo(cx - 15f * s, top - flameH * 0.55f, flameX, top - flameH)
                    quadraticBezierTo(cx + 15f * s, top - flameH * 0.55f, cx + 15f * s, top)
                    quadraticBezierTo(cx, top + 8f * s, cx - 15f * s, top)
                    close()
                },
                color = Color(0xFFE89B3C).copy(alpha = 0.92f),
            )
            // The bright core rides the flame, swaying half as far.
            drawCircle(
                color = Color(0xFFFFE9B8).copy(alpha = 0.95f),
                radius = 15f * s * 0.6f, center = Offset(cx + flick * 0.5f, top - flameH * 0.28f),
            )
            // The bluish base of the flame.
            drawCircle(
                color = Color(0xFF7FA0C8).copy(alpha = 0.50f),
                radius = 15f * s * 0.3f, center = Offset(cx, top - 3f * s),
            )
            // The wick.
            drawLine(
                color = Color(0xFF2A1F14),
                start = Offset(cx, top), end = Offset(cx, top + 12f * s), strokeWidth = 3f * s,
            )
            // The wax body.
            drawRoundRect(
                color = Color(0xFFF0E4C8).copy(alpha = if (fullScreen) 0.50f else 0.90f),
                topLeft = Offset(cx - 22f * s, top + 10f * s),
                size = Size(44f * s, (bottom + 20f * s) - (top + 10f * s)),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(8f * s),
            )
        }
        // Callers also skip creating a canvas for NONE.
        VideoStyle.Viz.NONE -> Unit
    }
}

/** Linear blend of two packed 0xRRGGBB ints by [t] (0 = [c1], 1 = [c2]), fully opaque. */
internal fun blendArgb(c1: Int, c2: Int, t: Float): Int {
    // Only bits 0–23 of each input are read, so any alpha in c1 or c2 is ignored. Each channel is
    // truncated, not rounded: 76.5 becomes 76.
    fun ch(shift: Int): Int {
        val ca = (c1 shr shift) and 0xFF
        val cb = (c2 shr shift) and 0xFF
        return (ca * (1f - t) + cb * t).toInt()
    }
    return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}
