package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import ca.zenleren.voicebible.ui.theme.VbRadius
import ca.zenleren.voicebible.ui.theme.VbSize
import ca.zenleren.voicebible.ui.theme.vb

/** Back button: a bordered square holding the back icon. */
@Composable
fun BackControl(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // rememberUpdatedState keeps pointerInput's trailing lambda from being
    // restarted every time onBack's identity changes across recompositions.
    val currentOnBack by androidx.compose.runtime.rememberUpdatedState(onBack)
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
