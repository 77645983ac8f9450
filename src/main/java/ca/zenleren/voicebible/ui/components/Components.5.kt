package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.vb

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
