package ca.zenleren.voicebible.ui.announce

private class AnnounceItemKeyLambda(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Passes the index with its item to key; an out-of-range index throws.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
