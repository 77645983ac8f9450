package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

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
