/*
 * Adds one lazy-list row for the Resurrection Gospels. When the state carries an eothinon, that
 * entry's label and reference replace the fixed subtitle, and the row is highlighted.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope

import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.library.LibraryViewModel

internal fun LazyListScope.eothinaItem(
    state: LibraryViewModel.State,
    onEothina: () -> Unit,
) {
    item {
        // With a null eothinon, the fixed description is used and the row is not highlighted.
        val italic =
            state.eothinon?.let { "this Sunday · ${it.label} · ${it.reference}" }
                ?: "eleven, read at Sunday Matins"
        ListRow(
            title = "The Resurrection Gospels",
            meta = italic,
            trailing = "11",
            highlighted = state.eothinon != null,
            onClick = onEothina,
        )
    }
}
