/*
 * Draws a row for the penitential psalms and, on tap, passes liturgy.penitential to onPsalmList
 * with a fixed title and subtitle.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow

@Composable
internal fun LazyItemScope.PlanPenitentialItem(
    liturgy: PlanRepository.Liturgy,
    onPsalmList: (title: String, list: List<Int>, subtitle: String) -> Unit,
) {
    // The meta line joins the numbers with commas, so 6 and 32 read "6, 32".
    ListRow(
        title = "The Seven Psalms",
        meta = "the penitential psalms · ${liturgy.penitential.joinToString(", ")}",
        trailing = "7",
    ) {
        onPsalmList(
            "The Seven Psalms",
            liturgy.penitential,
            "The penitential psalms, in Hebrew numbering.",
        )
    }
}
