package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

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
