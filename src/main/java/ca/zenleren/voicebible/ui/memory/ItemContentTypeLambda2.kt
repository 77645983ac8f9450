package ca.zenleren.voicebible.ui.memory

import ca.zenleren.voicebible.data.db.MemoryPassage

internal class ItemContentTypeLambda2(
    private val contentType: (MemoryPassage) -> Any?,
    private val items: List<MemoryPassage>,
) : (Int) -> Any? {
    /**
     * Maps an index to contentType(items[index]); the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
