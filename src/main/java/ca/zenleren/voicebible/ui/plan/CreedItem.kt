/*
 * Adds one lazy-list row for the Nicene Creed. The row's trailing label and its highlight both
 * depend on whether the library state holds a creedMs value.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope

import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.library.LibraryViewModel

internal fun LazyListScope.creedItem(
    state: LibraryViewModel.State,
    onCreed: () -> Unit,
) {
    item {
        val italic = "the symbol of faith · kept beside your scripture, not among it"
        // When creedMs is null the trailing text is empty, so the row shows no label.
        val count = if (state.creedMs != null) "in your voice" else ""
        ListRow(
            title = "The Nicene Creed",
            meta = italic,
            trailing = count,
            highlighted = state.creedMs != null,
            onClick = onCreed,
        )
    }
}
