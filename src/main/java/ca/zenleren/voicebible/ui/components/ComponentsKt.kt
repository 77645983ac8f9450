package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb
import androidx.compose.material3.Text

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
