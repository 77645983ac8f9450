/*
 * Draws the memory-work tile and passes taps to onMemory.
 */
package ca.zenleren.voicebible.ui.plan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ca.zenleren.voicebible.ui.components.VbIcons
import ca.zenleren.voicebible.ui.library.LibraryViewModel

@Composable
internal fun LazyItemScope.PlanMemoryItem(
    state: LibraryViewModel.State,
    onMemory: () -> Unit,
) {
    // Due passages take priority: memoryDue 2 gives "2 due" with a badge, while with 0 due an
    // empty list gives "none yet" and four kept passages give "4 kept".
    PlanTile(
        glyph = VbIcons.MIC,
        title = "Memory work",
        line = "learn a passage by heart, with your own recording as the teacher",
        value = if (state.memoryDue > 0) "${state.memoryDue} due"
                else if (state.memory.isEmpty()) "none yet"
                else "${state.memory.size} kept",
        badge = state.memoryDue > 0,
        onClick = onMemory,
    )
}
