/*
 * Renders kathisma rows for a lazy list. KathismataItem draws one kathisma as a ListRow with both
 * psalm numberings, and highlights it when its number appears in todayNumbers. kathismataItem adds
 * one fixed entry row that calls onKathismata when clicked.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow
import ca.zenleren.voicebible.ui.theme.VbSpace

/** One kathisma of [KathismataScreen]: its psalms in both numberings, today's row marked. */
@Composable
internal fun LazyItemScope.KathismataItem(
    k: PlanRepository.Kathisma,
    todayNumbers: List<Int>,
    onKathisma: (PlanRepository.Kathisma) -> Unit,
) {
    Column(Modifier.padding(horizontal = VbSpace.screenH)) {
        // Joins the two labels with a spaced middle dot, so labels A and B read "A  ·  Septuagint
        // B".
        val psalms = k.psalmLabel + "  \u00b7  Septuagint " + k.lxxLabel
        val isToday = todayNumbers.contains(k.n)
        // When the kathisma is not today's, the trailing text is empty.
        val badge = if (isToday) "TODAY" else ""
        // Reuse the click handler while the callback and the kathisma stay the same
        val onClick = remember(onKathisma, k) { KathismaClickAction(onKathisma, k) }
        ListRow(k.label, meta = psalms, trailing = badge, highlighted = isToday, onClick = onClick)
    }
}

internal fun LazyListScope.kathismataItem(
    onKathismata: () -> Unit,
) {
    // A single keyless item holding the fixed entry row.
    item {
        ListRow(
            title = "The Kathismata",
            meta = "the whole Psalter, divided in twenty",
            trailing = "20",
            onClick = onKathismata,
        )
    }
}
