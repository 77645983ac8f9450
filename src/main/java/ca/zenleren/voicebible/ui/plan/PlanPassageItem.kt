package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ca.zenleren.voicebible.data.plan.PlanRepository
import ca.zenleren.voicebible.ui.components.ListRow

/**
 * One daily passage row ([ListRow]). The click action is remembered per row on
 * [ReadPassageAction] so it stays stable across recompositions.
 */
internal class PlanPassageItem(
    private val items: List<PlanRepository.Passage>,
    private val onReadPassage: (p: PlanRepository.Passage, seedTitle: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this throws.
        val passage = items[index]
        // Keyed on both the callback and the passage, so a new passage or callback gets a fresh
        // action and an unchanged row keeps the same onClick instance.
        val action = remember(onReadPassage, passage) {
            ReadPassageAction(onReadPassage, passage)
        }
        ListRow(
            title = passage.title,
            // A whole chapter shows the chapter alone.
            meta = if (passage.isWholeChapter) "${passage.book} ${passage.chapter}"
                   else "${passage.book} ${passage.chapter}:${passage.verseFrom}–${passage.verseTo}",
            onClick = action,
        )
    }
}
