package ca.zenleren.voicebible.ui.plan

/** Default per-item function of the psalm list: yields null for every item. */
internal object PsalmListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every row in the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
