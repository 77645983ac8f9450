package ca.zenleren.voicebible.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbMotion
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb
import java.util.Locale
import kotlin.math.sqrt

@Composable
fun SecondaryButton(
  label: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: () -> Unit
) {
  // Holding onClick in state lets the gesture block, which restarts only when enabled changes,
  // still call the newest lambda.
  val callback = rememberUpdatedState(onClick)
  Box(
    modifier = modifier
      .height(VbSize.secondaryButton)
      .border(VbSize.hairline, vb.line, VbRadius.default)
      .pointerInput(enabled) {
        // A disabled button does not listen for taps at all.
        if (enabled) {
          detectTapGestures {
            callback.value()
          }
        }
      },
    contentAlignment = Alignment.Center
  ) {
    // Locale.ROOT keeps the upper-casing the same whatever the device locale is.
    Text(
      text = label.uppercase(Locale.ROOT),
      style = VbType.button,
      color = if (enabled) vb.goldSoft else vb.faint,
      textAlign = TextAlign.Center
    )
  }
}

@Composable
fun Chip(
  label: String,
  selected: Boolean = false,
  enabled: Boolean = true,
  emphasized: Boolean = false,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null
) {
  val callback = rememberUpdatedState(onClick)
  val shape = VbRadius.chip
  val hairline = VbSize.hairline
  val clickable = if (onClick != null && enabled) {
    // Keyed on Unit, so detection never restarts when the lambda changes; the modifier is instead
    // dropped whole when onClick is null or enabled is false.
    Modifier.pointerInput(Unit) {
      detectTapGestures {
        callback.value?.invoke()
      }
    }
  } else {
    Modifier
  }

  Box(
    modifier = modifier
      .border(
        width = hairline,
        color = if (selected) vb.gold else vb.line,
        shape = shape
      )
      .background(
        color = when {
          // Selected takes precedence over emphasized for the fill.
          selected -> VbColors.GoldTint
          emphasized -> VbColors.GoldWash
          else -> Color.Transparent
        },
        shape = shape
      )
      .then(clickable)
      .padding(horizontal = VbSpace.xs, vertical = VbSpace.xxs),
    contentAlignment = Alignment.TopStart
  ) {
    Text(
      text = label,
      style = VbType.labelTight,
      color = when {
        // Disabled is checked first, so a selected but disabled chip shows faint text.
        !enabled -> vb.faint
        selected -> vb.goldSoft
        emphasized -> vb.ink
        else -> vb.dim
      }
    )
  }
}

/**
 * The small kicker label, always shown in upper case.
 */
@Composable
fun Kicker(
    text: String,
    color: Color = vb.gold,
    modifier: Modifier = Modifier,
) {
    // Kotlin's uppercase() is locale-invariant, so the label reads the same on every device
    // locale.
    Text(
        text = text.uppercase(),
        color = color,
        style = VbType.kicker,
        modifier = modifier,
    )
}

/** A full-width hairline rule. */
@Composable
fun Hairline(modifier: Modifier = Modifier, color: Color = vb.line) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(VbSize.hairline)
            .background(color)
    )
}

/**
 * Primary button — hairline gold outline around an upper-cased label and an optional
 * sub-label; `filled` adds a gold tint behind it.
 *
 * Disabled state dims border + text to `faint` and ignores taps.
 */
@Composable
fun PrimaryButton(
    label: String,
    modifier: Modifier = Modifier,
    subLabel: String? = null,
    enabled: Boolean = true,
    filled: Boolean = false,
    height: Dp = VbSize.primaryButton,
    onClick: () -> Unit,
) {
    // Keeps the latest onClick for the gesture block, which restarts only when enabled changes, so
    // a new lambda on recomposition is still the one called.
    val currentOnClick by rememberUpdatedState(onClick)
    val borderColor = if (enabled) vb.gold else vb.faint
    val borderWidth = VbSize.hairline
    // The tint depends only on filled, so a disabled filled button keeps its gold background while
    // border and text dim.
    val background = if (filled) VbColors.GoldTint else Color.Transparent
    val textColor = if (enabled) vb.goldSoft else vb.faint

    Box(
        modifier = modifier
            .height(height)
            .border(borderWidth, borderColor, VbRadius.default)
            .background(background, VbRadius.default)
            .pointerInput(enabled) {
                // The pointerInput key is enabled, so toggling it restarts this block; when
                // disabled no tap detector is installed and taps do nothing.
                if (enabled) {
                    detectTapGestures(onTap = { currentOnClick() })
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = label.uppercase(),
                color = textColor,
                style = VbType.buttonLarge,
                textAlign = TextAlign.Center,
            )
            // Only a null subLabel omits the second line; an empty string still adds a Text.
            subLabel?.let { sub ->
                Text(
                    text = sub,
                    color = vb.dim,
                    style = VbType.buttonSub,
                    textAlign = TextAlign.Center,
                )
            }
        }

    }
}

/**
 * Secondary text link — not a button. Small, letter-spaced, dim by default;
 * amber when emphasised or pressed.
 */
@Composable
fun TextLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    emphasised: Boolean = false,
) {
    val color = if (emphasised) vb.gold else vb.dim
    // Needed because pointerInput(Unit) below never restarts and would otherwise keep the first
    // onClick it saw.
    val currentOnClick by rememberUpdatedState(onClick)
    Text(
        text = text,
        color = color,
        style = VbType.label,
        modifier = modifier.pointerInput(Unit) {
            detectTapGestures(onTap = { currentOnClick() })
        },
    )
}

/**
 * A section header: a kicker followed by an optional trailing label,
 * which can be tapped when [onTrailing] is given.
 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    onTrailing: (() -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Kicker(title)
            // The weighted spacer takes all leftover width, so the trailing label always sits at
            // the end of the row.
            Spacer(Modifier.weight(1f))
            if (label != null) {
                // The tap handler is keyed on Unit, so it reads the latest
                // callback through updated state.
                val currentOnTrailing = rememberUpdatedState(onTrailing)
                Text(
                    text = label.uppercase(),
                    color = vb.goldSoft,
                    style = VbType.labelTight,
                    modifier = if (onTrailing != null) {
                        Modifier.pointerInput(Unit) {
                            // The `?.` only satisfies the nullable state type; this modifier is
                            // attached only while onTrailing is non-null, so a label without a
                            // callback takes no taps.
                            detectTapGestures { currentOnTrailing.value?.invoke() }
                        }
                    } else {
                        Modifier
                    },
                )
            }
        }
        Spacer(Modifier.height(VbSpace.xs))
    }
}

/** A progress rule filled to [fraction], clamped to 0..1. */
@Composable
fun ProgressRule(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    // The faint outer box is the full-width track; the gold inner box is drawn over it from the
    // start edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(VbSize.progressRule)
            .background(vb.faint),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(VbSize.progressRule)
                .background(vb.gold),
        )
    }
}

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
    val a by tr.animateFloat(1f, 0.2f, infiniteRepeatable(tween(VbMotion.recPulseMs), RepeatMode.Reverse), label = "recAlpha")
    val c = if (active) VbColors.RecordDot else vb.faint
    Box(modifier.size(8.dp).alpha(if (active) a else 1f).background(c, VbRadius.round))
}

@Composable
fun Waveform(amplitudes: List<Int>, active: Boolean, modifier: Modifier = Modifier) {
    val n = VbSize.waveBars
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

/**
 * The one large primary interactive element – a pad. It exposes the hold
 * and tap contracts.
 *
 * ## Gesture contract
 *  - [onPress] fires the instant a finger touches the pad, before release.
 *  - [onRelease] fires when that touch ends, whether by lift or cancel.
 *  - Callbacks are read through [rememberUpdatedState] so the long-lived
 *    gesture handler never invokes a stale lambda across recompositions.
 *  - When [enabled] is `false`, the handler no-ops and the pad renders in
 *    faint colors – no gesture is detected at all.
 *
 * Visual language: a hairline border; the [accent] fill behind the label
 * reads as a highlight, with a gold border marking the primary pad.
 *
 * @param label    Primary label (e.g. "HOLD TO TALK").
 * @param sub      Helper line beneath the label (may embed the keyboard hint).
 * @param accent   Whether this is the primary pad (gold border + accent fill).
 * @param enabled  When false the pad is disabled and ignores all gestures.
 * @param mark     Mark shown before the label.
 * @param emphasized Whether the pad is emphasized; the border keeps the line color either way.
 * @param onPress   Invoked the instant the touch begins.
 * @param onRelease Invoked when the touch ends or is canceled.
 */
@Composable
fun HoldPad(
    label: String,
    sub: String,
    accent: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    mark: String = "\u00b6",
    emphasized: Boolean = false,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    // Long-lived handler must not capture stale callbacks across recomposition.
    val currentOnPress by rememberUpdatedState(onPress)
    val currentOnRelease by rememberUpdatedState(onRelease)

    // Fill and border follow accent alone, so a disabled primary pad keeps its gold border and
    // tint; only the text colors change with enabled.
    val fill = if (accent) VbColors.GoldTint else Color.Transparent
    val borderColor = if (accent) vb.gold else vb.line
    val shape = VbRadius.default

    // Keyed on enabled so a new handler is built whenever it flips; pointerInput is keyed on both,
    // which restarts the gesture coroutine with the fresh value instead of the one first captured.
    val gestureHandler = remember(enabled) {
        PointerInputEventHandler {
            // Disabled: the coroutine ends at once, so no detector runs and press and release
            // never fire.
            if (!enabled) return@PointerInputEventHandler
            // Only onPress is given; the result of tryAwaitRelease is ignored, so release is
            // reported after lift and cancel alike, exactly once per press.
            detectTapGestures(
                onPress = {
                    // A single continuous touch: report press the instant it
                    // starts, then report release once the touch resolves –
                    // on lift or cancellation.
                    currentOnPress()
                    tryAwaitRelease()
                    currentOnRelease()
                },
            )
        }
    }

    // pointerInput comes before padding, so the whole pad, including its inner padding, takes
    // touches.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(VbSize.primaryButton)
            .then(
                Modifier.border(
                    width = VbSize.hairline,
                    color = borderColor,
                    shape = shape,
                ),
            )
            .background(fill, shape)
            .pointerInput(enabled, gestureHandler)
            .padding(horizontal = VbSpace.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The mark follows enabled only, not accent.
        Text(
            text = mark,
            style = VbType.titleHeader,
            color = if (enabled) vb.gold else vb.faint,
        )
        Spacer(modifier = Modifier.width(VbSpace.s))
        Column {
            // uppercase() is locale-invariant, so the label renders the same on every device
            // locale.
            Text(
                text = label.uppercase(),
                style = VbType.labelTight,
                color = when {
                    // Checked before enabled, so a primary pad's label stays goldSoft even when
                    // disabled.
                    accent -> vb.goldSoft
                    enabled -> vb.dim
                    else -> vb.faint
                },
            )
            // The helper line stays dim whether or not the pad is enabled.
            Text(
                text = sub,
                style = VbType.helperItalic,
                color = vb.dim,
            )
        }
    }
}

/** Hairline gold-bordered card container. */
@Composable
fun GoldCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keep the latest handler in the gesture lambda without keying the pointer
    // input on it.
    val currentOnClick by rememberUpdatedState(onClick)
    // Border and tap handling come before padding, so the border sits on the outer edge and the
    // padded area is tappable too. With no onClick, no pointer input is attached.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .border(VbSize.hairline, vb.gold, VbRadius.default)
            .then(
                if (onClick != null)
                    Modifier.pointerInput(Unit) {
                        // Safe call because the state is nullable; the detector is keyed on Unit,
                        // so a changed handler is picked up without restarting the gesture
                        // coroutine.
                        detectTapGestures { currentOnClick?.invoke() }
                    }
                else Modifier,
            )
            .padding(VbSpace.m),
        verticalArrangement = Arrangement.spacedBy(VbSpace.xs),
        content = content,
    )
}

/** A single row: title + optional meta + optional trailing, with a hairline below. */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    meta: String? = null,
    trailing: String? = null,
    highlighted: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // The tap detector is never restarted, so it reads this state to invoke the newest onClick
    // instead of the one captured on first composition.
    val currentOnClick by rememberUpdatedState(onClick)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    // Keyed on Unit so the detector is not restarted; the latest callback is read on tap.
                    Modifier.pointerInput(Unit) {
                        detectTapGestures {
                            currentOnClick?.invoke()
                        }
                    }
                } else {
                    // With no onClick, no pointer input is attached, so taps are not consumed by
                    // this row.
                    Modifier
                }
            ),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = VbSpace.s),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight gives the title column all leftover width, which keeps the trailing text
            // pinned to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = VbType.rowValue, color = vb.ink)
                if (meta != null) {
                    Text(meta, style = VbType.metaSmall, color = vb.dim)
                }
            }
            // Highlighted only changes this color, so it has no visible effect without trailing
            // text.
            if (trailing != null) {
                Text(
                    trailing,
                    style = VbType.metaSmall,
                    color = if (highlighted) vb.goldSoft else vb.dim,
                    textAlign = TextAlign.End,
                )
            }
        }
        Hairline()
    }
}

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

// A row with a tappable check box, a label and an optional supporting line.
@Composable
fun CheckRow(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    onCheckedChange: (Boolean) -> Unit
) {
    // The gesture block restarts only when checked changes, so it reads the callback through this
    // state to call the latest lambda, not the one captured at start.
    val currentOnCheckedChange by rememberUpdatedState(onCheckedChange)

    Row(
        modifier = modifier
            .fillMaxWidth()
            // Tapping anywhere on the row toggles the checked state.
            .pointerInput(checked) {
                // checked is the pointerInput key, so the detector restarts on every change and
                // !checked always inverts the value now shown.
                detectTapGestures { currentOnCheckedChange(!checked) }
            }
            .padding(vertical = VbSpace.xs),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When checked, border and fill are both gold, so the box reads as solid.
        Box(
            modifier = Modifier
                .size(VbSize.checkBox)
                .border(VbSize.hairline, if (checked) vb.gold else vb.line, VbRadius.chip)
                .background(if (checked) vb.gold else Color.Transparent, VbRadius.chip),
            contentAlignment = Alignment.Center
        ) {
            if (checked) {
                Text(
                    text = "\u2713",
                    color = vb.pg,
                    style = VbType.metaSmall
                )
            }
        }
        Spacer(modifier = Modifier.width(VbSpace.s))
        // weight(1f) gives the text the width left after the box and spacer, so a long label wraps
        // instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = label,
                color = vb.ink,
                style = VbType.rowValue
            )
            // A null supporting line is left out entirely; an empty string still adds an empty
            // Text.
            if (supporting != null) {
                Text(
                    text = supporting,
                    color = vb.dim,
                    style = VbType.metaSmall
                )
            }
        }
    }
}

@Composable
fun EmptyNote(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = vb.dim,
        style = VbType.bodyItalic
    )
}

/** Back button: a bordered square holding the back icon. */
@Composable
fun BackControl(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // rememberUpdatedState keeps pointerInput's trailing lambda from being
    // restarted every time onBack's identity changes across recompositions.
    val currentOnBack by rememberUpdatedState(onBack)
    // The caller's modifier comes first and the fixed size after it, so the border and tap area
    // cover VbSize.backControl. The Unit key starts the tap detector once for the Box's lifetime.
    Box(
        modifier = modifier
            .size(VbSize.backControl)
            .border(VbSize.hairline, vb.line, VbRadius.default)
            .pointerInput(Unit) { detectTapGestures { currentOnBack() } },
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes its own size constant and is centred by contentAlignment.
        VbIcon(
            VbIcons.BACK,
            color = vb.ink,
            size = VbSize.backIcon,
        )
    }
}

// Small private helpers that read the current value of remembered state for the
// component functions in this file. The component functions themselves are declared
// elsewhere in the file and are not repeated here.

private fun primaryButtonOnClick(state: State<() -> Unit>): () -> Unit {
    // Reads the State each call instead of capturing it, so callers get whichever lambda it holds
    // at that moment, not one fixed when first referenced.
    return state.value
}

private fun secondaryButtonOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun chipOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun sectionHeaderOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

/**
 * The Float is returned as stored, with no clamping or range check here.
 */
private fun recordDotLevel(state: State<Float>): Float {
    return state.value
}

internal fun holdPadStateA(state: State<() -> Unit>): () -> Unit {
    return state.value
}

internal fun holdPadStateB(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun goldCardOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun listRowOnClick(state: State<() -> Unit>): () -> Unit {
    return state.value
}

private fun backControlOnBack(state: State<() -> Unit>): () -> Unit {
    return state.value
}

/**
 * The same read-at-call-time rule applies to this (Boolean) -> Unit callback.
 */
private fun checkRowOnChange(state: State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return state.value
}
