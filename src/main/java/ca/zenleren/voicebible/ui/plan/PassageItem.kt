/*
 * Adds one lazy-list row per plan passage. Every row is drawn by one shared PlanPassageItem,
 * called with the item scope and index.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope

import ca.zenleren.voicebible.data.plan.PlanRepository

internal fun LazyListScope.passageItem(
    items: List<PlanRepository.Passage>,
    onReadPassage: (p: PlanRepository.Passage, seedTitle: String) -> Unit,
) {
    val row = PlanPassageItem(items, onReadPassage)
    items(items.size) { i -> row(this, i) }
}
