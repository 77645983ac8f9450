/*
 * Renders one plan entry of a lazy list as a horizontally padded ListRow whose meta line joins the
 * subtitle and reading time, and whose tap hands the entry to the listener. The tap action is a
 * PsalmListReadAction remembered per listener and entry, so it stays the same object across
 * recompositions until either changes.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.library.LibraryViewModel
import ca.zenleren.voicebible.ui.theme.VbSpace

@Composable
fun PsalmListItem(
    scope: LazyItemScope,
    entries: List<LibraryViewModel.PlanEntry>,
    index: Int,
    listener: (LibraryViewModel.PlanEntry) -> Unit,
) {
    // Throws IndexOutOfBoundsException when index is outside entries, so callers must pass an index
    // taken from this same list.
    val entry = entries[index]
    Column(
        modifier = Modifier.padding(horizontal = VbSpace.screenH),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val sb = StringBuilder()
        sb.append(entry.subtitle)
        // An empty reading time leaves the subtitle alone; otherwise subtitle "Psalm 23" with
        // reading time "3 min" becomes "Psalm 23 · 3 min".
        if (entry.readingTime.length > 0) {
            sb.append(" \u00b7 " + entry.readingTime)
        }
        val subtitle = sb.toString()
        val onClick = remember(listener, entry) { PsalmListReadAction(listener, entry) }
        ListRow(
            title = entry.title,
            meta = subtitle,
            trailing = entry.coverageLabel,
            highlighted = entry.isComplete,
            onClick = onClick,
        )
    }
}
