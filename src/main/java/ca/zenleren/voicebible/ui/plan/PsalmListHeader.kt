/*
 * Draws the psalm list's header as a single lazy-list item. A row holds the back control beside a
 * column with a progress count and the title. A full-width hairline follows, and then the note
 * when it has visible text. The class keeps its four inputs as private values and reads them only
 * when it is invoked, so the progress count is worked out again from the entries on each call.
 */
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
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace
import ca.zenleren.voicebible.ui.theme.VbType
import ca.zenleren.voicebible.ui.theme.vb

/**
 * Header block of [PsalmListScreen]: back control, progress kicker and title,
 * followed by a hairline and the optional note.
 */
internal class PsalmListHeader(
    private val note: String,
    private val onBack: () -> Unit,
    private val entries: List<LibraryViewModel.PlanEntry>,
    private val title: String,
) {
    /**
     * Emits the row, hairline and note without a wrapping layout, so how they are arranged is
     * decided by the lazy item that calls this.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Horizontal screen padding insets the back control and title from the screen edges, and
        // small vertical padding keeps them off the hairline below.
        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onBack is handed straight to the control; this header adds nothing to going
                // back.
                BackControl(onBack)
                Spacer(Modifier.width(VbSpace.s))
                // Weight 1f gives the column whatever width the back control and spacer leave, so
                // a long title stays inside the row.
                Column(modifier = Modifier.weight(1f)) {
                    // Number of completed entries out of the whole list.
                    Kicker("${entries.count { it.isComplete }} of ${entries.size} in your voice")
                    // For example, with 150 entries of which 12 are complete, the kicker above
                    // reads "12 of 150 in your voice"; an empty list gives "0 of 0 in your voice".
                    Text(
                        text = title,
                        style = VbType.titleHeader,
                        color = vb.ink,
                    )
                }
            }
            // Drawn outside the padded row, so it spans the full width instead of taking the row's
            // inset.
            Hairline()
            // A blank or whitespace-only note is not drawn, so no empty padded gap appears under
            // the hairline.
            if (note.isNotBlank()) {
                // Uses the same horizontal inset as the row, so the note's left edge lines up with
                // the back control.
                Text(
                    text = note,
                    style = VbType.helperItalic,
                    color = vb.dim,
                    modifier = Modifier.padding(horizontal = VbSpace.screenH, vertical = VbSpace.s),
                )
            }
    }
}
