package ca.zenleren.voicebible.ui.plan

/**
 * Maps every item to null, so no item gets an explicit key.
 */
object NullItemKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
