package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import ca.zenleren.voicebible.ui.theme.VbColors
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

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
