/*
 * Draws the memory list header as three sibling elements: a row with the back control and a
 * due-count title, a hairline, and an explainer text. It does no internal vertical stacking, so
 * the caller's layout decides how they sit.
 */
package ca.zenleren.voicebible.ui.memory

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

import ca.zenleren.voicebible.data.db.MemoryPassage
import ca.zenleren.voicebible.ui.components.BackControl
import ca.zenleren.voicebible.ui.components.Hairline
import ca.zenleren.voicebible.ui.components.Kicker
import ca.zenleren.voicebible.ui.theme.vb
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType

/** the list screen's header: back + "By heart", due count, and the
 *  explainer line below the hairline. */
@Composable
internal fun MemoryListHeader(onBack: () -> Unit, due: List<MemoryPassage>) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackControl(onBack)
        Spacer(Modifier.width(VbSpace.s))
        // weight(1f) gives the title column whatever width is left after the back control and
        // spacer.
        Column(Modifier.weight(1f)) {
            // Only the list size is read: an empty list shows "nothing due", and three passages
            // show "3 due today".
            Kicker(if (due.isEmpty()) "nothing due" else "${due.size} due today")
            Text("By heart", style = VbType.titleHeader, color = vb.ink)
        }
    }
    // The hairline and explainer are emitted outside the Row, so they are children of whatever
    // container calls this function.
    Hairline()
    Text(
        "Your own recording is the teacher. Each passage comes back a little less often " +
            "as it settles.",
        style = VbType.helperItalic, color = vb.dim,
        modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
    )
}
