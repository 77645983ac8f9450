package ca.zenleren.voicebible.ui.plan

/**
 * Maps a list index to the key of the item there; the index must be within items.
 */
private class ItemKey(private val key: (item: Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
