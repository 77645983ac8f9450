package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Header item for the lazy list. It holds only the back callback and shows the title row, a
 * hairline and the numbering note.
 */
@Composable
internal fun LazyItemScope.KathismataHeader(onBack: () -> Unit) {
    // The horizontal padding matches the note below, so the row and the note start at the same
    // inset. Vertical centring keeps the back control level with the two-line title column.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackControl(onBack)
        Spacer(modifier = Modifier.width(VbSpace.s))
        // Title column takes the remaining row width
        Column(Modifier.weight(1f)) {
            Kicker("the whole psalter in twenty")
            Text("Kathismata", color = vb.ink, style = VbType.titleHeader)
        }
    }
    Hairline()
    // Explains the two numbering schemes so that readers are not confused by the Septuagint
    // labels on each row.
    Text(
        text =
            "Service books number the psalms as the Septuagint does; the text here is the KJV, which follows the Hebrew. Both are shown, so the psalm you open is the psalm you meant.",
        modifier =
            Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
        color = vb.dim,
        style = VbType.helperItalic,
    )
}
