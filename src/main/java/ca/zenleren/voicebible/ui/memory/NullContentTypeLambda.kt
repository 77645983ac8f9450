package ca.zenleren.voicebible.ui.memory

internal object NullContentTypeLambda : (Any?) -> Any? {
    /**
     * Every item maps to null, so none gets its own content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
