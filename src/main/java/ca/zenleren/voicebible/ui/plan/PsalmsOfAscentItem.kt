/*
 * Adds one lazy-list row for the Psalms of Ascent, built from the liturgy's inclusive range
 * ascentsFrom to ascentsTo. Tapping the row passes that range on as a list of psalm numbers, with
 * a title and blurb.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow

internal fun LazyListScope.psalmsOfAscentItem(
    liturgy: PlanRepository.Liturgy,
    onPsalmList: (title: String, refs: List<Int>, blurb: String) -> Unit,
) {
    item {
        val italic =
            "the gradual psalms · ${liturgy.ascentsFrom}–${liturgy.ascentsTo}"
        // The count includes both ends of the range, so from 120 to 134 gives 134 − 120 + 1 = 15.
        val count = (liturgy.ascentsTo - liturgy.ascentsFrom + 1).toString()
        ListRow(
            title = "Psalms of Ascent",
            meta = italic,
            trailing = count,
        ) {
            onPsalmList(
                "Psalms of Ascent",
                (liturgy.ascentsFrom..liturgy.ascentsTo).toList(),
                "Sung on the steps of the temple, and on every pilgrimage since.",
            )
        }
    }
}
