package ca.zenleren.voicebible.ui.memory

/** default content type for list items: none. */
internal object NullContentTypeLambda2 : (Any?) -> Any? {
    /**
     * Every item maps to null, so none gets its own content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
