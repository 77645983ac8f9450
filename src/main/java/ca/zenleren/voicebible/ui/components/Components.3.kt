package ca.zenleren.voicebible.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.vb

import kotlin.math.sqrt

@Composable
fun ChapterMosaic(
    states: List<Int>,
    modifier: Modifier = Modifier,
    cellSize: Dp = VbSize.mosaicCell,
) {
    val gold = vb.gold
    val goldWashActive = VbColors.GoldWashActive
    val faint = vb.faint
    BoxWithConstraints(modifier.fillMaxWidth()) {
        ChapterMosaicCells(states, cellSize.value, cellSize.value, gold, goldWashActive, faint)
    }
}

@Composable
fun RecordDot(active: Boolean, modifier: Modifier = Modifier) {
    val tr = rememberInfiniteTransition(label = "rec")
    // The transition runs even when inactive, but its alpha is applied only while active.
    val a by tr.animateFloat(1f, 0.2f, infiniteRepeatable(tween(1550), RepeatMode.Reverse), label = "recAlpha")
    val c = if (active) VbColors.RecordDot else vb.faint
    Box(modifier.size(8.dp).alpha(if (active) a else 1f).background(c, VbRadius.round))
}

@Composable
fun Waveform(amplitudes: List<Int>, active: Boolean, modifier: Modifier = Modifier) {
    val n = 46
    // Left-pad with zeros so the most recent n samples always fill the bar count.
    val vals = (List(maxOf(0, n - amplitudes.size)) { 0 } + amplitudes.takeLast(n))
    val draw = if (active) vb.goldSoft else vb.faint
    Canvas(modifier.fillMaxWidth().height(VbSize.waveH)) {
        val gap = VbSize.waveGap.toPx()
        // Fits n bars and n-1 gaps across the width, with bars never narrower than 1px.
        val barW = ((size.width - gap * (n - 1)) / n).coerceAtLeast(1f)
        vals.forEachIndexed { i, amp ->
            // Normalize the 16-bit amplitude and draw bars bottom-aligned.
            val f = sqrt(amp.coerceAtLeast(0) / 32767f).coerceIn(0f, 1f)
            // Bars are at least 1px tall, so silence still shows a baseline.
            val h = (size.height * f).coerceAtLeast(1f)
            drawRect(draw, Offset(i * (barW + gap), size.height - h), Size(barW, h))
        }
    }
}
