package ca.zenleren.voicebible.ui.plan

/** Default per-item function of the psalm list: yields null for every item. */
internal object PsalmListDefaultKey : (Any?) -> Nothing? {
    /**
     * Returning null lets the list fall back to position-based item keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
