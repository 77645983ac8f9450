package ca.zenleren.voicebible.ui.plan

/**
 * Returns null for any item, so the lazy list keys items by position.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
