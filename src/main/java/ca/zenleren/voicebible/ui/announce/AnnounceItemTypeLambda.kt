package ca.zenleren.voicebible.ui.announce

private class AnnounceItemTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items have no content type; the item is still looked up for its bounds check.
    override fun invoke(p1: Int): Any? {
        // An index outside items throws here instead of returning null.
        items[p1]
        return null
    }
}
