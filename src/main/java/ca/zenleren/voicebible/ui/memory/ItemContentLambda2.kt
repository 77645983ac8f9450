package ca.zenleren.voicebible.ui.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ca.zenleren.voicebible.data.db.MemoryPassage

/**
 * Draws items[index] as a MemoryRow. Every row gets the same now value, fixed when this object is
 * built.
 */
internal class ItemContentLambda2(
    private val items: List<MemoryPassage>,
    private val now: Long,
    private val onOpen: (MemoryPassage) -> Unit,
    private val onRemove: (MemoryPassage) -> Unit,
) : @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        MemoryRow(p, now, onOpen, onRemove)
    }
}
