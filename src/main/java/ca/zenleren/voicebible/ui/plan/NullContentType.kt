package ca.zenleren.voicebible.ui.plan

/**
 * Maps every item to null, so every item has the same default content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
