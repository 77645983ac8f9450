/*
 * Lays out a sub-screen header: a row holding the back control and a text column, then an optional
 * note on its own padded line. The column's weight gives it all the width left after the back
 * control and spacer, so a long title wraps inside that space instead of pushing the back control
 * aside.
 */
package ca.zenleren.voicebible.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * A sub-screen's head: the back control beside an eyebrow kicker and the title, then the note
 * beneath when there is one.
 */
@Composable
fun PlainHeader(
    eyebrow: String,
    title: String,
    note: String? = null,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackControl(onBack)
        Spacer(Modifier.width(VbSpace.s))
        Column(Modifier.weight(1f)) {
            Kicker(eyebrow)
            Text(title, color = vb.ink, style = VbType.titleHeader)
        }
    }
    // A null note adds nothing, while an empty string still adds a blank, padded line.
    if (note != null) {
        Text(
            note,
            color = vb.dim,
            style = VbType.helperItalic,
            modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
        )
    }
}
