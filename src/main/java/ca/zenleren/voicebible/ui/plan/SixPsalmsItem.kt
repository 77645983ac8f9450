/*
 * Adds one lazy-list row for the Six Psalms. The subtitle lists the liturgy's sixPsalms numbers,
 * and a tap passes that same list to onPsalmList.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow

internal fun LazyListScope.sixPsalmsItem(
    liturgy: PlanRepository.Liturgy,
    onPsalmList: (title: String, refs: List<Int>, blurb: String) -> Unit,
) {
    item {
        // The numbers are joined with commas, so [3, 37] becomes "read at Matins · 3, 37".
        val italic = "read at Matins · " +
            liturgy.sixPsalms.joinToString(", ")
        ListRow(
            title = "The Six Psalms",
            meta = italic,
            trailing = "6",
        ) {
            onPsalmList(
                "The Six Psalms",
                liturgy.sixPsalms,
                "The Hexapsalmos. Septuagint 3, 37, 62, 87, 102, 142 — shown here in the Hebrew numbering the KJV uses.",
            )
        }
    }
}
