package ca.zenleren.voicebible.ui.plan

/**
 * Returns null for any item, so every item gets the same default content type.
 */
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p: Any?): Nothing? = null
}
