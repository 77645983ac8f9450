package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope

import ca.zenleren.voicebible.ui.components.ListRow

/**
 * Takes no data; the title, subtitle and count are fixed display text.
 */
internal fun LazyListScope.kathismataItem(
    onKathismata: () -> Unit,
) {
    item {
        ListRow(
            title = "The Kathismata",
            meta = "the whole Psalter, divided in twenty",
            trailing = "20",
            onClick = onKathismata,
        )
    }
}
