package ca.zenleren.voicebible.ui.memory

import ca.zenleren.voicebible.data.db.MemoryPassage

internal class ItemKeyLambda(
    private val key: (MemoryPassage) -> Any?,
    private val items: List<MemoryPassage>,
) : (Int) -> Any? {
    /**
     * Maps an index to key(items[index]); the index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
