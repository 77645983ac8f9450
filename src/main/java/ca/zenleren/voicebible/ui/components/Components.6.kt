package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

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
