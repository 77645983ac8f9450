package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Monoline pictograms drawn on Canvas.
 */
@Composable
fun VbIcon(
    icon: VbIcons,
    modifier: Modifier = Modifier,
    color: Color = vb.ink,
    size: Dp = VbSize.tabIcon,
) {
    Canvas(modifier.size(size)) {
        // All coordinates are fractions of the shorter side, so the icon scales with any size.
        val s = this.size.minDimension
        // Stroke width is 7.5% of s. At 24 px that is 1.8 px.
        val stroke = Stroke(width = s * 0.075f, cap = StrokeCap.Round)
        when (icon) {
            VbIcons.BOOK -> {
                val p = Path().apply {
                    moveTo(s * 0.08f, s * 0.18f); lineTo(s * 0.42f, s * 0.18f)
                    lineTo(s * 0.5f, s * 0.3f); lineTo(s * 0.5f, s * 0.9f)
                    lineTo(s * 0.42f, s * 0.8f); lineTo(s * 0.08f, s * 0.8f); close()
                    // The right page is traced as open strokes from its outer top corner back to
                    // the spine at (0.5s, 0.3s).
                    moveTo(s * 0.92f, s * 0.18f); lineTo(s * 0.58f, s * 0.18f)
                    lineTo(s * 0.5f, s * 0.3f)
                    moveTo(s * 0.92f, s * 0.18f); lineTo(s * 0.92f, s * 0.8f)
                    lineTo(s * 0.58f, s * 0.8f); lineTo(s * 0.5f, s * 0.9f)
                }
                drawPath(p, color, style = stroke)
            }
            VbIcons.MIC -> {
                drawRoundRect(
                    color,
                    topLeft = Offset(s * 0.36f, s * 0.1f),
                    size = Size(s * 0.28f, s * 0.48f),
                    cornerRadius = CornerRadius(s * 0.14f),
                    style = stroke,
                )
                val p = Path().apply {
                    moveTo(s * 0.2f, s * 0.5f)
                    // Both control points sit at 0.82s, so the arc's lowest point is 0.74s at its
                    // midpoint. The stand below starts at 0.78s, and the stroke width with round
                    // caps closes that gap.
                    cubicTo(s * 0.2f, s * 0.82f, s * 0.8f, s * 0.82f, s * 0.8f, s * 0.5f)
                }
                drawPath(p, color, style = stroke)
                drawLine(color, Offset(s * 0.5f, s * 0.78f), Offset(s * 0.5f, s * 0.94f),
                    strokeWidth = stroke.width, cap = StrokeCap.Round)
            }
            VbIcons.CALENDAR -> {
                drawRoundRect(color, topLeft = Offset(s * 0.1f, s * 0.2f),
                    size = Size(s * 0.8f, s * 0.7f), cornerRadius = CornerRadius(s * 0.08f), style = stroke)
                drawLine(color, Offset(s * 0.1f, s * 0.4f), Offset(s * 0.9f, s * 0.4f), strokeWidth = stroke.width)
                for (i in listOf(0.3f, 0.7f)) {
                    val x = s * i
                    drawLine(color, Offset(x, s * 0.08f), Offset(x, s * 0.26f),
                        strokeWidth = stroke.width, cap = StrokeCap.Round)
                }
            }
            VbIcons.AUDIO -> {
                val bars = listOf(0.3f, 0.6f, 0.9f, 0.55f, 0.25f)
                bars.forEachIndexed { i, h ->
                    val x = s * (0.14f + i * 0.18f)
                    // Each bar is centred on 0.5s and spans h·s. For example, 0.9 runs from 0.05s
                    // to 0.95s.
                    drawLine(color, Offset(x, s * (0.5f - h / 2)), Offset(x, s * (0.5f + h / 2)),
                        strokeWidth = stroke.width, cap = StrokeCap.Round)
                }
            }
            VbIcons.GEAR -> {
                // gear
                drawCircle(color, radius = s * 0.13f, style = stroke)
                drawCircle(color, radius = s * 0.3f, style = stroke)
                for (i in 0 until 8) {
                    // Teeth are spaced 45° apart and shifted by 22.5°, so none sits on the
                    // horizontal or vertical axis. The angle is in radians as a Double, hence the
                    // toFloat calls.
                    val a = i * Math.PI * 2 / 8 + Math.PI / 8
                    // The inner tooth radius equals the outer ring's radius, so teeth start on the
                    // rim.
                    val r1 = 0.3f
                    val r2 = 0.4f
                    drawLine(color,
                        Offset((s / 2 + kotlin.math.cos(a) * s * r1).toFloat(), (s / 2 + kotlin.math.sin(a) * s * r1).toFloat()),
                        Offset((s / 2 + kotlin.math.cos(a) * s * r2).toFloat(), (s / 2 + kotlin.math.sin(a) * s * r2).toFloat()),
                        strokeWidth = stroke.width * 1.4f, cap = StrokeCap.Round)
                }
            }
            VbIcons.HOME -> {
                val p = Path().apply {
                    moveTo(s * 0.08f, s * 0.48f); lineTo(s * 0.5f, s * 0.12f); lineTo(s * 0.92f, s * 0.48f)
                    moveTo(s * 0.2f, s * 0.42f); lineTo(s * 0.2f, s * 0.88f); lineTo(s * 0.8f, s * 0.88f); lineTo(s * 0.8f, s * 0.42f)
                    moveTo(s * 0.5f, s * 0.88f); lineTo(s * 0.5f, s * 0.62f)
                }
                drawPath(p, color, style = stroke)
            }
            VbIcons.BACK -> {
                val p = Path().apply {
                    moveTo(s * 0.6f, s * 0.22f); lineTo(s * 0.32f, s * 0.5f); lineTo(s * 0.6f, s * 0.78f)
                }
                drawPath(p, color, style = stroke)
            }
            VbIcons.REWIND -> {
                val p = Path().apply {
                    moveTo(s * 0.78f, s * 0.22f); lineTo(s * 0.5f, s * 0.5f); lineTo(s * 0.78f, s * 0.78f)
                    moveTo(s * 0.46f, s * 0.22f); lineTo(s * 0.18f, s * 0.5f); lineTo(s * 0.46f, s * 0.78f)
                }
                drawPath(p, color, style = stroke)
            }
            VbIcons.PLAY -> {
                val p = Path().apply {
                    moveTo(s * 0.34f, s * 0.24f); lineTo(s * 0.76f, s * 0.5f)
                    lineTo(s * 0.34f, s * 0.76f); close()
                }
                drawPath(p, color, style = stroke)
            }
            VbIcons.STOP -> {
                // Left edge 0.32s plus half of 0.36s puts the square's centre at 0.5s.
                drawRect(color, topLeft = Offset(s * 0.32f, s * 0.32f), size = Size(s * 0.36f, s * 0.36f), style = stroke)
            }
            VbIcons.HEART -> {
                val p = Path().apply {
                    moveTo(s * 0.5f, s * 0.82f)
                    cubicTo(s * 0.1f, s * 0.55f, s * 0.16f, s * 0.2f, s * 0.5f, s * 0.36f)
                    cubicTo(s * 0.84f, s * 0.2f, s * 0.9f, s * 0.55f, s * 0.5f, s * 0.82f)
                    // The end point already equals the start point, so close() only makes the
                    // bottom point a joined corner.
                    close()
                }
                drawPath(p, color, style = stroke)
            }
        }
    }
}
