package ca.zenleren.voicebible.ui.plan

/**
 * Maps a list index to the content type of the item there; the index must be within items.
 */
private class ItemContentType(private val contentType: (item: Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
