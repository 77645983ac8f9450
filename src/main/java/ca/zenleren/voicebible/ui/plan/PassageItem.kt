package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow

/**
 * One row per passage, with no key, so rows are keyed by position.
 */
internal fun LazyListScope.passageItem(
    items: List<PlanRepository.Passage>,
    onReadPassage: (p: PlanRepository.Passage, seedTitle: String) -> Unit,
) {
    items(items) { p ->
        val italic = "${p.book} ${p.chapter}:${p.verseFrom}–${p.verseTo}"
        ListRow(
            title = p.title,
            meta = italic,
            onClick = { onReadPassage(p, p.title) },
        )
    }
}
